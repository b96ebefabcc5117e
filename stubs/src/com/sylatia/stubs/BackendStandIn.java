/*
 * Serves the SDK backend's JSON routes and Pinpoint's event and endpoint uploads from one loopback
 * HTTP server. Uploads are checked only against credentials this server issued itself. Where it
 * follows Pinpoint, its paths and reply bodies are simpler than the real service's.
 */
package com.sylatia.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the SDK's backend and for AWS Pinpoint, which can't be had here: one small HTTP
 * server on 127.0.0.1, started in-process by the example and the tests. Projects, prices,
 * benefits and game images come from the data file backend-data.json in stubs/data. Pinpoint's
 * events and endpoints are accepted only with credentials that this server issued and that have
 * not expired; what was accepted is kept for the run to read. Signatures are not verified.
 */
public class BackendStandIn {

    private static final Pattern APP_PATH = Pattern.compile("^/apps/([^/]+)/([^/]+)/(status|benefits)$");
    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)/");

    private final JsonObject data;
    private final Map<String, JsonObject> issuedCredentials = new ConcurrentHashMap<>();
    private final List<JsonObject> acceptedEvents = new ArrayList<>();
    private final List<JsonObject> acceptedEndpoints = new ArrayList<>();
    private HttpServer server;
    private int port = 0;

    public BackendStandIn() {
        InputStream in = BackendStandIn.class.getResourceAsStream("/backend-data.json");
        data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Binds a free port the first time; after stop, binds the same port again and keeps what it
     * issued and accepted.
     */
    public BackendStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    /**
     * The events accepted so far, each the event object of one posted batch item.
     */
    public synchronized List<JsonObject> getAcceptedEvents() {
        return new ArrayList<>(acceptedEvents);
    }

    /**
     * The endpoint items accepted so far.
     */
    public synchronized List<JsonObject> getAcceptedEndpoints() {
        return new ArrayList<>(acceptedEndpoints);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        Matcher app = APP_PATH.matcher(path);
        try {
            if (method.equals("GET") && app.matches()) {
                JsonObject project = findProject(app.group(1), app.group(2));
                if (app.group(3).equals("status")) {
                    JsonObject status = new JsonObject();
                    status.addProperty("isActive", project != null && project.get("isActive").getAsBoolean());
                    status.addProperty("status", project == null ? "UNKNOWN" : project.get("status").getAsString());
                    send(exchange, 200, status);
                } else if (project == null) {
                    send(exchange, 404, new JsonArray());
                } else {
                    send(exchange, 200, gameImages(project));
                }
            } else if (method.equals("GET") && path.equals("/price")) {
                sendPrice(exchange, query);
            } else if (method.equals("GET") && path.equals("/benefits")) {
                send(exchange, 200, benefits());
            } else if (method.equals("GET") && path.equals("/sdk-credentials")) {
                send(exchange, 200, issueCredentials());
            } else if (method.equals("GET") && path.startsWith("/images/")) {
                sendImage(exchange, path);
            } else if ((method.equals("POST") && path.equals("/events"))
                    || (method.equals("PUT") && path.equals("/endpoints"))) {
                // Pinpoint takes these at /v1/apps/{application id}/events and
                // /v1/apps/{application id}/endpoints, while here they sit at the root with no
                // application id, so uploads for any app land in the same lists.
                acceptPinpoint(exchange, path);
            } else {
                send(exchange, 404, new JsonObject());
            }
        } catch (RuntimeException e) {
            // For an upload, a malformed body or missing field ends here as a bare 400 with an
            // empty object, whereas Pinpoint's 400 body names the problem.
            send(exchange, 400, new JsonObject());
        }
    }

    private JsonObject findProject(String packageId, String sdkKey) {
        for (JsonElement element : data.getAsJsonArray("projects")) {
            JsonObject project = element.getAsJsonObject();
            if (project.get("packageId").getAsString().equals(packageId)
                    && project.get("sdkKey").getAsString().equals(sdkKey)) {
                return project;
            }
        }
        return null;
    }

    private JsonArray gameImages(JsonObject project) {
        JsonArray images = new JsonArray();
        for (JsonElement image : project.getAsJsonArray("gameImages")) {
            JsonObject gameImage = new JsonObject();
            gameImage.addProperty("imageUrl", getBaseUrl() + "images/" + image.getAsString());
            images.add(gameImage);
        }
        return images;
    }

    private JsonArray benefits() {
        JsonArray benefits = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("benefits")) {
            JsonObject benefit = new JsonObject();
            benefit.addProperty("name", element.getAsJsonObject().get("name").getAsString());
            benefit.addProperty("imageUrl", getBaseUrl() + "images/" + element.getAsJsonObject().get("image").getAsString());
            benefits.add(benefit);
        }
        return benefits;
    }

    /**
     * The price of iap_pid for the cell network's country, else the SIM's, else the product's
     * "*" price; an unknown product is 404.
     */
    private void sendPrice(HttpExchange exchange, Map<String, String> query) throws IOException {
        JsonObject prices = data.getAsJsonObject("prices").getAsJsonObject(query.getOrDefault("iap_pid", ""));
        if (prices == null) {
            send(exchange, 404, new JsonObject());
            return;
        }
        JsonElement price = prices.get(query.getOrDefault("country_cell", "").toLowerCase());
        if (price == null) price = prices.get(query.getOrDefault("country_sim", "").toLowerCase());
        if (price == null) price = prices.get("*");
        JsonObject response = new JsonObject();
        response.add("price", price);
        send(exchange, 200, response);
    }

    private JsonObject issueCredentials() {
        JsonObject credentials = new JsonObject();
        String id = UUID.randomUUID().toString();
        credentials.addProperty("access_key_id", "ASIA" + id.replace("-", "").substring(0, 16).toUpperCase());
        credentials.addProperty("secret_key", UUID.randomUUID().toString().replace("-", ""));
        credentials.addProperty("session_token", UUID.randomUUID().toString());
        credentials.addProperty("expiry", Instant.now()
                .plusSeconds(data.get("credentialLifetimeSeconds").getAsLong()).toString());
        credentials.addProperty("id", id);
        issuedCredentials.put(credentials.get("access_key_id").getAsString(), credentials);
        return credentials;
    }

    /**
     * 202 when the Authorization header names a key id issued here whose session token matches
     * X-Amz-Security-Token and whose expiry lies ahead; otherwise 403.
     */
    private void acceptPinpoint(HttpExchange exchange, String path) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher keyId = CREDENTIAL.matcher(authorization == null ? "" : authorization);
        JsonObject credentials = keyId.find() ? issuedCredentials.get(keyId.group(1)) : null;
        if (credentials == null
                || !credentials.get("session_token").getAsString().equals(exchange.getRequestHeaders().getFirst("X-Amz-Security-Token"))
                || Instant.parse(credentials.get("expiry").getAsString()).isBefore(Instant.now())) {
            // A refused request gets an empty JSON object, while Pinpoint's 403 body carries a
            // message and a request id.
            send(exchange, 403, new JsonObject());
            return;
        }
        JsonObject body = JsonParser.parseString(readBody(exchange)).getAsJsonObject();
        synchronized (this) {
            if (path.equals("/events")) {
                for (Map.Entry<String, JsonElement> endpoint : body.getAsJsonObject("BatchItem").entrySet()) {
                    for (Map.Entry<String, JsonElement> event : endpoint.getValue().getAsJsonObject().getAsJsonObject("Events").entrySet()) {
                        acceptedEvents.add(event.getValue().getAsJsonObject());
                    }
                }
            } else {
                for (JsonElement item : body.getAsJsonArray("Item")) {
                    acceptedEndpoints.add(item.getAsJsonObject());
                }
            }
        }
        // Pinpoint answers PutEvents with per-endpoint results and UpdateEndpointsBatch with a
        // message and request id, but this server sends an empty object for both, so the caller
        // learns nothing per item.
        send(exchange, 202, new JsonObject());
    }

    private void sendImage(HttpExchange exchange, String path) throws IOException {
        try (InputStream image = BackendStandIn.class.getResourceAsStream(path)) {
            if (image == null) {
                send(exchange, 404, new JsonObject());
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            respond(exchange, 200, image.readAllBytes());
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        respond(exchange, status, new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
