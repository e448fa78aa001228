package net.jalnedor.appdriver.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the reward SDK's API (net.jalnedor.appdriver), on 127.0.0.1: point the SDK at
 * {@link #baseUrl()} with the system property net.jalnedor.appdriver.baseUrl. It keeps every
 * request (path and query) and answers by the request: paths are "/ver.siteIdaction" (or
 * "/site/redirector?site_id="), signed with digest = SHA-256 of the values sorted by key, each
 * followed by ";", then the site key.
 * <ul>
 * <li>unknown site: 404; wrong digest: 403; a site switched off ({@link #switchOff}): 401.</li>
 * <li>"3.0...z" (switch): 200. "li" (cross-promotion list): {@link #campaignList}.</li>
 * <li>conversion reports ("a", "t", "n", and "z" past version 3.0): while the site holds them ({@link #hold}), 200 with
 * Retry-After and nothing recorded; an achieve ("a") with no click_id but a refresh
 * ("secs;URL=..."): 307 to this server's bounce page, which sends the browser back there (meta
 * refresh) once the click is matched, and nothing recorded; else recorded ({@link #reports}) and
 * 200.</li>
 * <li>the screens' pages ("i", "r", "c", "xi", "si", redirector): 200 with a small HTML page.</li>
 * </ul>
 * {@link #answer} queues a one-off status for the next request (a server fault), before the rules.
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

    private static final Pattern API_PATH = Pattern.compile("/(\\d+\\.\\d+)\\.(\\d+)([a-z]+)");

    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    private final Queue<Answer> answers = new ConcurrentLinkedQueue<>();
    private final Map<Integer, String> sites = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> holds = new ConcurrentHashMap<>();
    private final Set<Integer> switchedOff = ConcurrentHashMap.newKeySet();
    public volatile String campaignList = "{\"list\":[]}";

    /** Port 0 takes a free one. */
    public RewardApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Registers a site and the key its requests are signed with. */
    public void site(int siteId, String siteKey) {
        sites.put(siteId, siteKey);
    }

    /** The site's service is stopped: its requests get 401. */
    public void switchOff(int siteId) {
        switchedOff.add(siteId);
    }

    /** Conversion reports of the site are held for the given seconds (Retry-After). */
    public void hold(int siteId, int seconds) {
        holds.put(siteId, seconds);
    }

    /** Requests so far, as path?query. */
    public List<String> requests() {
        return requests;
    }

    /** Conversion reports recorded, as their parameters plus "action". */
    public List<Map<String, String>> reports() {
        return reports;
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
        String path = exchange.getRequestURI().getPath();
        SortedMap<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        Answer answer = answers.poll();
        String body = "";
        if (answer == null) {
            String page = "<html><body>" + path + "</body></html>";
            Matcher api = API_PATH.matcher(path);
            boolean apiPath = api.matches();
            String action = apiPath ? api.group(3) : path.equals("/site/redirector") ? "rd" : null;
            String site = apiPath ? api.group(2) : params.get("site_id");
            boolean report = apiPath && (action.equals("a") || action.equals("t") || action.equals("n")
                    || action.equals("z") && !api.group(1).equals("3.0"));
            String key = site != null && site.matches("\\d+") ? sites.get(Integer.valueOf(site)) : null;
            if (path.equals("/bounce")) {
                answer = new Answer(200, null, null);
                body = "<html><head><meta http-equiv=\"refresh\" content=\""
                        + params.getOrDefault("to", "").replace("\"", "&quot;") + "\"></head></html>";
            } else if (action == null || key == null) {
                answer = new Answer(404, null, null);
            } else if (!digest(params, key).equals(params.get("digest"))) {
                answer = new Answer(403, null, null);
            } else if (switchedOff.contains(Integer.valueOf(site))) {
                answer = new Answer(401, null, null);
            } else if (action.equals("li")) {
                answer = new Answer(200, null, null);
                body = campaignList;
            } else if (report) {
                Integer held = holds.get(Integer.valueOf(site));
                if (held != null) {
                    answer = new Answer(200, String.valueOf(held), null);
                } else if (action.equals("a") && params.get("click_id") == null && params.get("refresh") != null) {
                    answer = new Answer(307, null, baseUrl() + "bounce?to="
                            + URLEncoder.encode(params.get("refresh"), "UTF-8"));
                } else {
                    params.remove("digest");
                    params.put("action", action);
                    reports.add(params);
                    answer = new Answer(200, null, null);
                }
            } else {
                answer = new Answer(200, null, null);
                body = action.equals("z") ? "" : page;
            }
        }
        if (answer.retryAfter != null) {
            exchange.getResponseHeaders().add("Retry-After", answer.retryAfter);
        }
        if (answer.location != null) {
            exchange.getResponseHeaders().add("Location", answer.location);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static SortedMap<String, String> parse(String query) throws IOException {
        SortedMap<String, String> params = new TreeMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static String digest(SortedMap<String, String> params, String key) {
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!e.getKey().equals("digest")) {
                signed.append(e.getValue()).append(";");
            }
        }
        signed.append(key);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(signed.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
