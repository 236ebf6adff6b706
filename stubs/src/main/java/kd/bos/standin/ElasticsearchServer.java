// Stand-in for the Elasticsearch cluster that holds the audit logs: one node on this machine answering the cluster's info and health over HTTP.
package kd.bos.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A one-node Elasticsearch cluster on 127.0.0.1: GET / answers the node's info, GET /_cluster/health the cluster's
 * health (green: its one node is up); other paths answer 404 as Elasticsearch does for an unknown index.
 * Start: java -cp ... kd.bos.standin.ElasticsearchServer port; the setting epbs.es.address=http://127.0.0.1:port points at it.
 */
public class ElasticsearchServer {
    private static final String CLUSTER = "epm-standin";
    private final HttpServer server;

    public ElasticsearchServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ElasticsearchServer server = new ElasticsearchServer(Integer.parseInt(args[0]));
        server.start();
        System.out.println("Elasticsearch stand-in on http://127.0.0.1:" + server.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> body = new LinkedHashMap<>();
        int status = 200;
        if ("/".equals(path)) {
            body.put("name", "node-1");
            body.put("cluster_name", CLUSTER);
            body.put("version", Map.of("number", "7.17.25"));
            body.put("tagline", "You Know, for Search");
        } else if ("/_cluster/health".equals(path)) {
            body.put("cluster_name", CLUSTER);
            body.put("status", "green");
            body.put("number_of_nodes", 1);
            body.put("number_of_data_nodes", 1);
        } else {
            status = 404;
            // Elasticsearch answers an unknown index with "error" as an object (type
            // index_not_found_exception, reason "no such index [...]"); this stub gives only the
            // reason string.
            body.put("error", "no such index [" + path.substring(1) + "]");
            body.put("status", 404);
        }
        byte[] bytes = JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, "HEAD".equals(exchange.getRequestMethod()) ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!"HEAD".equals(exchange.getRequestMethod())) {
                out.write(bytes);
            }
        }
    }
}
