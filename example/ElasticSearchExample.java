/*
 * Runs the library end to end through a Spring context. It builds a three-field mapping, creates
 * example_user with it and reads it back, then creates example_log twice and deletes both indices
 * twice over. Last, it prints a combined search request. The index steps need a reachable server;
 * the request in the last step is only built and printed, never sent.
 */
package example;

import com.af.v4.system.common.elasticsearch.common.ESConditionFactory;
import com.af.v4.system.common.elasticsearch.common.ESMappingGenerator;
import com.af.v4.system.common.elasticsearch.utils.AFElasticSearchIndexUtils;

import org.elasticsearch.search.sort.SortOrder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The library as a Spring application uses it: every index job against the server that
 * elasticsearch.host and elasticsearch.port name, then a search request printed as JSON.
 */
public class ElasticSearchExample {

    public static void main(String[] args) {
        // Scanning the library package registers ElasticSearchConfig. Closing the context at the
        // end of the try block calls its destroy(), which closes the REST client.
        try (AnnotationConfigApplicationContext context =
                     new AnnotationConfigApplicationContext("com.af.v4.system.common.elasticsearch")) {
            AFElasticSearchIndexUtils indexUtils = context.getBean(AFElasticSearchIndexUtils.class);

            ESMappingGenerator generator = new ESMappingGenerator();
            generator.addField("user_code", "keyword");
            generator.addField("balance", "double");
            generator.addFieldWithAnalyzer("address", "ik_smart");
            indexUtils.addWithMapping("example_user", generator.result());
            System.out.println("exists: " + indexUtils.isExist("example_user"));
            System.out.println("properties: " + indexUtils.getMapping("example_user"));
            indexUtils.showInfo("example_user");

            indexUtils.add("example_log");
            // The index already exists, so, as AFElasticSearchIndexUtilsTest expects of a repeated
            // add, this returns null and prints "second add: null".
            System.out.println("second add: " + indexUtils.add("example_log"));
            System.out.println("deleted: " + indexUtils.delete("example_user") + ", " + indexUtils.delete("example_log"));
            // Deleting an index that is already gone gives false rather than an exception.
            System.out.println("deleted again: " + indexUtils.delete("example_log"));

            // The must, should and range clauses replace findAll with a bool query in which one of
            // the two user_code terms must match. limit(0, 10) means from 0 and size 10.
            System.out.println("request: " + new ESConditionFactory().findAll()
                    .must("address", "幸福路").should("user_code", "1001").should("user_code", "1002")
                    .range("balance", "gte", "100").highlight("<em>", "</em>", new String[]{"address"})
                    .order("balance", SortOrder.DESC).limit(0, 10).result());
        }
    }
}
