// Stand-in for the app's backend API (a server this project does not hold): an HTTP server on this
// machine, in memory. The user of a request is the one its idToken names. POST /v1/users answers
// {admin, contributions}; POST /v1/contributions stores a NEW, EDIT or REPORT as a PENDING
// contribution of the user and answers it, or answers 429 {"errorCode": ...} when the user already
// holds maxPending pending ones; a DELETE removes the user's pending contribution of mapEntityId.
package com.selriren.api;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okio.Okio;

public class ApiServer {
    private final JsonAdapter<Map<String, Object>> json = new Moshi.Builder().build()
            .adapter(Types.newParameterizedType(Map.class, String.class, Object.class));
    private final Map<String, List<Map<String, Object>>> contributionsByUser = new HashMap<>();
    private final HttpServer server;
    private final int maxPending;
    private long nextId = 1;

    /** Port 0 takes a free port. */
    public ApiServer(int port, int maxPending) throws IOException {
        this.maxPending = maxPending;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/users", exchange -> answer(exchange, true));
        server.createContext("/v1/contributions", exchange -> answer(exchange, false));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean users) throws IOException {
        Map<String, Object> request = json.fromJson(Okio.buffer(Okio.source(exchange.getRequestBody())));
        Map<String, Object> response = new LinkedHashMap<>();
        int status = 200;
        byte[] body;
        synchronized (this) {
            String user = request == null ? null : (String) request.get("idToken");
            List<Map<String, Object>> contributions = user == null ? null : contributionsByUser.computeIfAbsent(user, k -> new ArrayList<>());
            Object type = user == null ? null : request.get("type");
            if (user == null) {
                status = 401;
            } else if (users) {
                response.put("admin", false);
                response.put("contributions", contributions);
            } else if ("DELETE".equals(type)) {
                Object id = request.get("mapEntityId");
                boolean removed = id instanceof Number && contributions.removeIf(c -> "PENDING".equals(c.get("state"))
                        && ((Number) c.get("id")).longValue() == ((Number) id).longValue());
                status = removed ? 200 : 404;
            } else if (!Arrays.asList("NEW", "EDIT", "REPORT").contains(type)) {
                status = 400;
            } else if (contributions.stream().filter(c -> "PENDING".equals(c.get("state"))).count() >= maxPending) {
                status = 429;
                response.put("errorCode", "TOO_MANY_PENDING_CONTRIBUTIONS");
            } else {
                response.put("id", nextId++);
                response.put("lat", request.get("lat"));
                response.put("lng", request.get("lng"));
                response.put("type", request.get("mapEntityType"));
                response.put("state", "PENDING");
                response.put("contributionType", type);
                response.put("mapEntityId", request.get("mapEntityId"));
                contributions.add(response);
            }
            body = json.toJson(response).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
