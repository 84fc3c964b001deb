/*
 * A stand-in for the Elasticsearch 7 server, not the real one. No server runs on this project's
 * machines, so this one answers what the high-level REST client sends for the library's index jobs:
 * the server's identity, and creating, checking, reading and deleting indices, held in memory.
 * Start it with: java stubs/ElasticsearchStub.java 9200
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ElasticsearchStub {

    /**
     * Starts the stand-in on 127.0.0.1 at the given port (0 for a free one).
     */
    public static HttpServer start(int port) throws IOException {
        // Index name to the JSON object that GET /{index} answers under that name.
        Map<String, String> indices = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            // Everything after the first slash is taken whole as the index name and query
            // parameters are dropped. So GET /name/_mapping is looked up as an index of that name
            // and gets 404, where Elasticsearch would serve the mapping.
            String index = exchange.getRequestURI().getPath().substring(1);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            String answer;
            if (index.isEmpty()) {
                // The identity is fixed: name, version and uuid never reflect a running cluster.
                answer = "{\"name\":\"stub\",\"cluster_name\":\"elasticsearch\",\"cluster_uuid\":\"_na_\","
                        + "\"version\":{\"number\":\"7.17.29\",\"build_flavor\":\"default\",\"build_type\":\"tar\","
                        + "\"build_hash\":\"_na_\",\"build_date\":\"_na_\",\"build_snapshot\":false,\"lucene_version\":\"8.11.3\","
                        + "\"minimum_wire_compatibility_version\":\"6.8.0\",\"minimum_index_compatibility_version\":\"6.0.0\"},"
                        + "\"tagline\":\"You Know, for Search\"}";
            } else if (method.equals("PUT") && !indices.containsKey(index)) {
                // Settings are kept exactly as sent, or as {} when none were sent. Elasticsearch
                // instead answers with full settings, including defaults such as the shard count
                // and the index uuid.
                indices.put(index, "{\"aliases\":" + member(body, "aliases") + ",\"mappings\":" + member(body, "mappings")
                        + ",\"settings\":" + member(body, "settings") + "}");
                answer = "{\"acknowledged\":true,\"shards_acknowledged\":true,\"index\":\"" + index + "\"}";
            } else if (method.equals("PUT") || !indices.containsKey(index)) {
                status = method.equals("PUT") ? 400 : 404;
                String type = method.equals("PUT") ? "resource_already_exists_exception" : "index_not_found_exception";
                answer = "{\"error\":{\"type\":\"" + type + "\",\"reason\":\"index [" + index + "]\"},\"status\":" + status + "}";
            } else if (method.equals("DELETE")) {
                indices.remove(index);
                answer = "{\"acknowledged\":true}";
            } else {
                answer = "{\"" + index + "\":" + indices.get(index) + "}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, method.equals("HEAD") ? -1 : bytes.length);
            if (!method.equals("HEAD")) {
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * The JSON text of a member of the outermost object in json, or {} when it has none.
     */
    static String member(String json, String key) {
        String name = "\"" + key + "\"";
        int depth = 0;
        int start = -1;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') {
                if (depth == 1 && start < 0 && json.startsWith(name, i) && json.substring(i + name.length()).trim().startsWith(":")) {
                    start = json.indexOf(':', i + name.length()) + 1;
                }
                for (i++; json.charAt(i) != '"'; i++) {
                    if (json.charAt(i) == '\\') {
                        i++;
                    }
                }
            } else if (c == '{' || c == '[') {
                depth++;
            } else if ((c == '}' || c == ']') && --depth == 0 || c == ',' && depth == 1) {
                if (start >= 0) {
                    return json.substring(start, i).trim();
                }
            }
        }
        return "{}";
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Elasticsearch stand-in listening on 127.0.0.1:" + args[0]);
    }
}
