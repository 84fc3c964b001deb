/*
 * Checks the mapping JSON that ESMappingGenerator produces by parsing it back into maps and
 * comparing each property.
 */
package com.af.v4.system.common.elasticsearch.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;
import org.junit.jupiter.api.Test;

class ESMappingGeneratorTest {

    @Test
    @SuppressWarnings("unchecked")
    void buildsMappingJsonWithEveryFieldCopiedToTheSearchField() {
        ESMappingGenerator generator = new ESMappingGenerator();
        generator.addField("age", "integer");
        generator.addFieldWithAnalyzer("name", "ik_smart");
        generator.addField("city", "keyword");
        // result() is a JSON string. Parsing it makes the checks independent of key order and
        // spacing.
        Map<String, Object> mapping = XContentHelper.convertToMap(new BytesArray(generator.result()), false, XContentType.JSON).v2();
        Map<String, Map<String, Object>> properties = (Map<String, Map<String, Object>>) mapping.get("properties");

        // addField gives the type plus a copy_to onto all_field_for_search, and
        // addFieldWithAnalyzer gives a text field with the named analyzer.
        assertEquals(Map.of("type", "integer", "copy_to", "all_field_for_search"), properties.get("age"));
        assertEquals(Map.of("type", "text", "analyzer", "ik_smart", "copy_to", "all_field_for_search"), properties.get("name"));
        assertEquals("keyword", properties.get("city").get("type"));
        // The shared search field is added once, with ik_max_word and store true, so three added
        // fields give four properties.
        assertEquals(Map.of("type", "text", "analyzer", "ik_max_word", "store", true), properties.get("all_field_for_search"));
        assertEquals(4, properties.size());
    }
}
