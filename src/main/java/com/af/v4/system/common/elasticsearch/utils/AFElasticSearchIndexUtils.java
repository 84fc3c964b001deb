/*
 * Wraps index administration on the IndicesClient taken from the injected ElasticSearchConfig:
 * creating an index with or without a mapping, checking that it exists, deleting it, printing its
 * details and reading its field mapping. Every operation except isExist first calls isExist. When
 * the index is already present (for the creates) or absent (for the others), the operation logs a
 * warning and returns null, false or nothing, so each successful operation makes two requests. An
 * IOException from any request is rethrown unchecked as a RuntimeException.
 */
package com.af.v4.system.common.elasticsearch.utils;

import com.af.v4.system.common.elasticsearch.config.ElasticSearchConfig;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.IndicesClient;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.CreateIndexResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexResponse;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.xcontent.XContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Elasticsearch 索引操作类
 **/
@Component
public class AFElasticSearchIndexUtils {

    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AFElasticSearchIndexUtils.class);

    /**
     * Elasticsearch 配置类
     */
    @Autowired
    private ElasticSearchConfig config;

    /**
     * 创建索引
     *
     * @param indexName 索引名称
     */
    public CreateIndexResponse add(String indexName) {
        // Returns null rather than throwing when the index already exists, so callers must check
        // for null.
        boolean indexExist = isExist(indexName);
        if (indexExist) {
            LOGGER.warn("索引[" + indexName + "] 已存在，无法创建！");
            return null;
        }
        IndicesClient indices = config.getIndices();
        // No mapping or settings are sent, so field types are left to Elasticsearch's dynamic
        // mapping on first indexing.
        CreateIndexRequest createIndexRequest = new CreateIndexRequest(indexName);
        CreateIndexResponse response = null;
        try {
            response = indices.create(createIndexRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        LOGGER.info("创建ElasticSearch索引[" + indexName + "] 成功！");
        return response;
    }

    /**
     * 根据给定结构创建索引
     *
     * @param indexName 索引名称
     * @param mapping   生成索引使用的结构
     */
    public CreateIndexResponse addWithMapping(String indexName, String mapping) {
        CreateIndexResponse response = null;
        boolean indexExist = isExist(indexName);
        if (indexExist) {
            LOGGER.warn("索引[" + indexName + "] 已存在，无法创建！");
            return null;
        }
        IndicesClient indices = config.getIndices();
        CreateIndexRequest request = new CreateIndexRequest(indexName);
        // The string is sent as a JSON mapping body, such as the output of
        // ESMappingGenerator.result().
        request.mapping(mapping, XContentType.JSON);
        try {
            response = indices.create(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        LOGGER.info("创建ElasticSearch索引[" + indexName + "] 成功！");
        LOGGER.info("索引[" + indexName + "] 的结构为：" + mapping);
        return response;
    }

    /**
     * 判断索引是否存在
     *
     * @param indexName 索引名称
     */
    public boolean isExist(String indexName) {
        IndicesClient indices = config.getIndices();
        GetIndexRequest request = new GetIndexRequest(indexName);
        boolean exists = false;
        try {
            // A missing index yields false here rather than an exception.
            exists = indices.exists(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return exists;
    }

    /**
     * 删除索引
     *
     * @param indexName 索引名称
     */
    public boolean delete(String indexName) {
        boolean exist = isExist(indexName);
        if (!exist) {
            LOGGER.warn("索引[" + indexName + "] 不存在！");
            return false;
        }
        IndicesClient indices = config.getIndices();
        DeleteIndexRequest request = new DeleteIndexRequest(indexName);
        AcknowledgedResponse delete = null;
        try {
            delete = indices.delete(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        LOGGER.info("删除索引[" + indexName + "]成功！");
        // Returns whether the cluster acknowledged the delete; false is also returned without a
        // request when the index is absent, so false alone doesn't separate the two cases.
        return delete.isAcknowledged();
    }

    /**
     * 查看索引信息
     *
     * @param indexName 索引名称
     */
    public void showInfo(String indexName) {
        boolean exist = isExist(indexName);
        if (!exist) {
            LOGGER.warn("索引[" + indexName + "] 不存在！");
            return;
        }
        IndicesClient indices = config.getIndices();
        GetIndexRequest request = new GetIndexRequest(indexName);
        GetIndexResponse response = null;
        try {
            response = indices.get(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Writes to standard output rather than the logger, so these details don't reach the log
        // configuration.
        System.out.println("Aliases:" + response.getAliases());
        System.out.println("Mapping:" + response.getMappings());
        System.out.println("Settings:" + response.getSettings());
    }

    /**
     * 获取索引结构
     *
     * @param indexName 索引名称
     */
    public Map<String, Object> getMapping(String indexName) {
        boolean exist = isExist(indexName);
        if (!exist) {
            LOGGER.warn("索引[" + indexName + "] 不存在！");
            return null;
        }
        IndicesClient indices = config.getIndices();
        GetIndexRequest request = new GetIndexRequest(indexName);
        GetIndexResponse response = null;
        try {
            response = indices.get(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The map is keyed by concrete index name, and only the first entry in iteration order is
        // read, so a name pattern matching several indices returns one index's properties.
        Map<String, MappingMetadata> mappings = response.getMappings();
        Set<String> keys = mappings.keySet();
        Iterator<String> iterator = keys.iterator();
        if (iterator.hasNext()) {
            String key = iterator.next();
            MappingMetadata mappingMetadata = mappings.get(key);
            Map<String, Object> sourceAsMap = mappingMetadata.getSourceAsMap();
            // Returns the top-level properties map from field name to its definition, e.g. name ->
            // {type=keyword, copy_to=all_field_for_search}; the cast is unchecked and gives null
            // if there is no properties key.
            Map<String, Object> properties = (Map<String, Object>) sourceAsMap.get("properties");
            return properties;
        }
        // Reached when the index exists but the response holds no mapping entries.
        return null;
    }
}
