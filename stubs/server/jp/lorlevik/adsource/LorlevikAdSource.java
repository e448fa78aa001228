/*
 * Stand-in for the Lorlevik ad source that the banner's AdLoader fetches from (the ad service is
 * not rebuilt), on 127.0.0.1 only. GET /lorlevik/banner?media_id=M&type=N answers every media id
 * with one plain HTML ad (a link back to this server), a user agent to add and the rotation settings;
 * no media id is a bad request. Run on its own (port 18481 by default, as the app's
 * lorlevik_ad_source) or from tests with start(0).
 */
package jp.lorlevik.adsource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class LorlevikAdSource {
    public static final String PATH = "/lorlevik/banner";
    /** What the banner adds to its web views' user agent. */
    public static final String USER_AGENT = "LorlevikStandInAd/1";

    private final HttpServer server;

    private LorlevikAdSource(HttpServer server) {
        this.server = server;
    }

    public static LorlevikAdSource start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LorlevikAdSource source = new LorlevikAdSource(server);
        server.createContext(PATH, source::handle);
        server.start();
        return source;
    }

    /** The address for the app's setting lorlevik_ad_source. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String mediaId = queryValue(exchange.getRequestURI().getRawQuery(), "media_id");
        if (mediaId == null || mediaId.isEmpty()) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lorlevik/";
        String link = base + "click";
        // one tag a line: the banner rewrites the viewport tag with a regex that runs to the line's end
        String html = "<html><head>\n<meta name=\"viewport\" content=\"width=device-width\">\n</head>\n"
                + "<body><a href=\"" + link + "\">ad " + escape(mediaId) + "</a></body></html>";
        String json = "{\"html\":" + quote(html) + ",\"base_url\":" + quote(base)
                + ",\"user_agent\":\" " + USER_AGENT + "\",\"refresh_interval\":30,\"preload_delay\":5000"
                + ",\"transitions\":[{\"type\":4,\"duration\":500}]}";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String queryValue(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    public static void main(String[] args) throws IOException {
        LorlevikAdSource source = start(args.length > 0 ? Integer.parseInt(args[0]) : 18481);
        System.out.println("Lorlevik ad source on " + source.url());
    }
}
