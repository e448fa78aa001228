package net.jalnedor.appdriver.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the reward SDK's API (net.jalnedor.appdriver), on 127.0.0.1: point the SDK at
 * {@link #baseUrl()} with the system property net.jalnedor.appdriver.baseUrl. It keeps every
 * request (path and query) and answers each with the next queued {@link Answer}, or 200 with an
 * empty body when none is queued; the cross-promotion list ("...li") gets {@link #campaignList}.
 * Run: main [port] (18490 when none is given).
 */
public final class RewardApiServer implements AutoCloseable {

    /** One answer: status, optional Retry-After and Location headers. */
    public static final class Answer {
        final int status;
        final String retryAfter;
        final String location;

        public Answer(int status, String retryAfter, String location) {
            this.status = status;
            this.retryAfter = retryAfter;
            this.location = location;
        }
    }

    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Queue<Answer> answers = new ConcurrentLinkedQueue<>();
    public volatile String campaignList = "{\"list\":[]}";

    /** Port 0 takes a free one. */
    public RewardApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        RewardApiServer server = new RewardApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 18490);
        System.out.println("reward API: " + server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Requests so far, as path?query. */
    public List<String> requests() {
        return requests;
    }

    public void answer(Answer answer) {
        answers.add(answer);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        requests.add(uri);
        Answer answer = answers.poll();
        if (answer == null) {
            answer = new Answer(200, null, null);
        }
        if (answer.retryAfter != null) {
            exchange.getResponseHeaders().add("Retry-After", answer.retryAfter);
        }
        if (answer.location != null) {
            exchange.getResponseHeaders().add("Location", answer.location);
        }
        String path = exchange.getRequestURI().getPath();
        byte[] body = (path.endsWith("li") ? campaignList : "").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
