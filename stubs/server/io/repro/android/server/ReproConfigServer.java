package io.repro.android.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the analytics SDK's config server (POST /v1/insights/config), on 127.0.0.1. It
 * answers every config request with its settings (the keys ReproConfig reads: insight, in-app
 * messages, and "aws": the keys of the storage stand-in StorageServer) plus responded_at, its own
 * clock, and keeps the requests it got.
 * An in-app message in the settings is {"id", "trigger": event name ("" for the session's start),
 * "body": text, "background_color": optional "RRGGBBAA"}, as io.repro.android.message reads it.
 * Tests can make it answer with an error status, or hold its answers until released.
 * Run: main [port] (18482 when none is given: the port of src/main/assets/repro.config.json; the
 * system property io.repro.android.insightConfURL points the SDK at another one).
 */
public final class ReproConfigServer implements AutoCloseable {

    public static final String PATH = "/v1/insights/config";

    private final HttpServer server;
    private final JSONObject settings;
    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private volatile int failureStatus;
    private volatile CountDownLatch gate;

    /**
     * Port 0 takes a free one.
     */
    public ReproConfigServer(int port) throws IOException, JSONException {
        settings = new JSONObject()
                .put("insight", new JSONObject()
                        .put("app_id", 1)
                        .put("trackable", true)
                        .put("recordable", false)
                        .put("max_recording_length", 60)
                        .put("frame_interval", 12)
                        .put("allow_network_list", new JSONArray().put("wifi"))
                        .put("sensitive_views", new JSONArray()))
                .put("in_app_messages", new JSONArray())
                .put("aws", new JSONObject()
                        .put("access_key_id", StorageServer.ACCESS_KEY_ID)
                        .put("secret_access_key", StorageServer.SECRET_ACCESS_KEY));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        ReproConfigServer server = new ReproConfigServer(args.length > 0 ? Integer.parseInt(args[0]) : 18482);
        System.out.println("config server: " + server.configUrl());
    }

    public String configUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /**
     * The answer's content, to change before a request.
     */
    public JSONObject settings() {
        return settings;
    }

    public List<JSONObject> requests() {
        return requests;
    }

    /**
     * Answers with this status and an error body from now on; 0 answers with the settings again.
     */
    public void failWith(int status) {
        failureStatus = status;
    }

    /**
     * Holds the answers to requests from now on until the latch is counted down.
     */
    public void holdAnswers(CountDownLatch latch) {
        gate = latch;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                respond(exchange, 405, "");
                return;
            }
            requests.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            CountDownLatch held = gate;
            if (held != null) {
                held.await();
            }
            if (failureStatus != 0) {
                respond(exchange, failureStatus, "{\"error\":\"config refused\"}");
                return;
            }
            JSONObject answer;
            synchronized (settings) {
                answer = new JSONObject(settings.toString());
            }
            answer.getJSONObject("insight").put("ip_address", exchange.getRemoteAddress().getAddress().getHostAddress());
            answer.put("responded_at", System.currentTimeMillis() / 1000L);
            respond(exchange, 200, answer.toString());
        } catch (InterruptedException e) {
            respond(exchange, 503, "");
        } catch (JSONException e) {
            respond(exchange, 400, "{\"error\":\"" + e.getMessage().replace("\"", "'") + "\"}");
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
