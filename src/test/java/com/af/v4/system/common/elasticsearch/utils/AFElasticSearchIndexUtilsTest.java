package com.af.v4.system.common.elasticsearch.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.elasticsearch.common.ESMappingGenerator;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import stubs.ElasticsearchStub;

class AFElasticSearchIndexUtilsTest {

    private static HttpServer server;
    private static AnnotationConfigApplicationContext context;
    private static AFElasticSearchIndexUtils indexUtils;

    @BeforeAll
    static void startServerAndContext() throws Exception {
        // Port 0 takes a free port. The property is set next, before the context is built, because
        // ElasticSearchConfig reads elasticsearch.port only once in its constructor.
        server = ElasticsearchStub.start(0);
        System.setProperty("elasticsearch.port", String.valueOf(server.getAddress().getPort()));
        context = new AnnotationConfigApplicationContext("com.af.v4.system.common.elasticsearch");
        indexUtils = context.getBean(AFElasticSearchIndexUtils.class);
    }

    @AfterAll
    static void stop() {
        context.close();
        server.stop(0);
        // Clearing the property keeps later contexts in the same JVM from aiming at the stopped
        // port.
        System.clearProperty("elasticsearch.port");
    }

    @Test
    void indexWithMappingGivesBackItsFields() {
        ESMappingGenerator generator = new ESMappingGenerator();
        generator.addField("code", "keyword");
        generator.addFieldWithAnalyzer("address", "ik_smart");
        assertNotNull(indexUtils.addWithMapping("user", generator.result()));
        assertTrue(indexUtils.isExist("user"));
        Map<String, Object> properties = indexUtils.getMapping("user");
        assertEquals(Map.of("type", "keyword", "copy_to", "all_field_for_search"), properties.get("code"));
        assertEquals("ik_smart", ((Map<?, ?>) properties.get("address")).get("analyzer"));
        // The two added fields plus the generated all_field_for_search make three properties.
        assertEquals(3, properties.size());
        // Creating an index that already exists gives null rather than an exception.
        assertNull(indexUtils.addWithMapping("user", generator.result()));
        assertTrue(indexUtils.delete("user"));
    }

    @Test
    void addTwiceThenDeleteTwice() {
        assertFalse(indexUtils.isExist("log"));
        assertNotNull(indexUtils.add("log"));
        assertNull(indexUtils.add("log"));
        // An index created without a mapping yields null here, and so does an index that no longer
        // exists.
        assertNull(indexUtils.getMapping("log"));
        assertTrue(indexUtils.delete("log"));
        assertFalse(indexUtils.delete("log"));
        assertFalse(indexUtils.isExist("log"));
        assertNull(indexUtils.getMapping("log"));
    }
}
