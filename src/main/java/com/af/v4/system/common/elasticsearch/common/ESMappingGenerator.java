/*
 * Builds an Elasticsearch mapping JSON string field by field, and every field is copied into a
 * stored all_field_for_search text field analysed with ik_max_word, which
 * ESConditionFactory.allField queries. Add the fields first, then call result() once to close the
 * JSON.
 */
package com.af.v4.system.common.elasticsearch.common;

public class ESMappingGenerator {

    private StringBuilder sb;
    private boolean isFirstField;

    public ESMappingGenerator() {
        this.sb = new StringBuilder();
        this.sb.append("{\"properties\":{");
        this.isFirstField = true;
    }

    public void addField(String fieldName, String fieldType) {
        // isFirstField decides whether a comma separator precedes the entry.
        if (this.isFirstField) {
            this.sb.append("\"" + fieldName + "\":{\"type\":\"" + fieldType + "\", \"copy_to\":\"all_field_for_search\"}");
            this.isFirstField = false;
        } else {
            this.sb.append(",\"" + fieldName + "\":{\"type\":\"" + fieldType + "\", \"copy_to\":\"all_field_for_search\"}");
        }
    }

    public void addFieldWithAnalyzer(String fieldName, String analyzer) {
        if (this.isFirstField) {
            this.sb.append("\"" + fieldName + "\":{\"type\":\"text\", \"analyzer\":\"" + analyzer + "\", \"copy_to\":\"all_field_for_search\"}");
            this.isFirstField = false;
        } else {
            this.sb.append(",\"" + fieldName + "\":{\"type\":\"text\", \"analyzer\":\"" + analyzer + "\", \"copy_to\":\"all_field_for_search\"}");
        }
    }

    public String result() {
        // With no fields, no comma is written and only the combined field appears; after
        // addField("name","keyword") the output is the name entry, a comma, then the combined
        // field and closing braces.
        this.sb.append((this.isFirstField ? "" : ",") + "\"all_field_for_search\":{\"type\":\"text\",\"analyzer\":\"ik_max_word\",\"store\":true}}}");
        return sb.toString();
    }
}
