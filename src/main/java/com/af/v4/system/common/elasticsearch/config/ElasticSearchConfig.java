/*
 * Spring component that owns the one REST client the library shares. It is built once from
 * elasticsearch.host and elasticsearch.port, which default to localhost:9200, handed out as its
 * indices client, and closed when the container destroys the bean.
 */
package com.af.v4.system.common.elasticsearch.config;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.elasticsearch.client.IndicesClient;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Elasticsearch 配置类
 **/
@Component
public class ElasticSearchConfig implements DisposableBean {

    /**
     * 客户端，连接 elasticsearch.host:elasticsearch.port
     */
    private final RestHighLevelClient client;

    /**
     * 客户端初始化
     *
     * @param host 服务器地址
     * @param port 服务器端口
     */
    public ElasticSearchConfig(@Value("${elasticsearch.host:localhost}") String host,
                               @Value("${elasticsearch.port:9200}") int port) {
        // Only plain http is used. The port is read once here, so a system property must be set
        // before the context starts, as AFElasticSearchIndexUtilsTest does.
        this.client = new RestHighLevelClient(RestClient.builder(new HttpHost(host, port, "http")));
    }

    /**
     * 获取索引客户端
     */
    public IndicesClient getIndices() {
        return this.client.indices();
    }

    /**
     * 容器关闭时关闭客户端
     */
    @Override
    public void destroy() throws IOException {
        this.client.close();
    }
}
