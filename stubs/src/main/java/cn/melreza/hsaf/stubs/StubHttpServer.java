/*
 * Keeps each request's headers by first value in a case-insensitive map. It fills the answer's
 * data with the _api_name and _api_version headers, raw query, body as UTF-8 text and
 * EagleEye-UserData header, whatever the method or path.
 */
package cn.melreza.hsaf.stubs;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the CSB gateway and the monitoring service (see the README): an HTTP server on
 * 127.0.0.1 that records every request and answers 200 with JSON in WrapperResponse's shape built
 * from the request. No signature check, no routing to a backend.
 */
public class StubHttpServer {

    /** One request as received. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        public final byte[] body;

        Request(HttpExchange exchange, byte[] body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = exchange.getRequestURI().getRawQuery();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey(), header.getValue().get(0));
            }
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private final HttpServer server;

    private final List<Request> requests = new CopyOnWriteArrayList<Request>();

    /**
     * Starts listening on 127.0.0.1; port 0 takes any free port.
     */
    public StubHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public List<Request> getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        Request request = new Request(exchange, body.toByteArray());
        requests.add(request);

        JSONObject data = new JSONObject(true);
        data.put("api", request.headers.get("_api_name"));
        data.put("version", request.headers.get("_api_version"));
        data.put("query", request.query);
        data.put("body", request.bodyText());
        data.put("userData", request.headers.get("EagleEye-UserData"));
        JSONObject answer = new JSONObject(true);
        answer.put("code", 0);
        answer.put("message", request.method + " " + request.path + " received");
        answer.put("data", data);

        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
