package com.amoad.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the AMoAd ad source, on 127.0.0.1: point com.amoad.AdLoader at {@link #url()} with
 * the system property com.amoad.adServerUrl. GET ?sid=ZONE answers 200 with the HTML put for that
 * zone, or 204 (no ad) for a zone without one; it keeps the zones (and image paths) asked for.
 * It also serves the video buttons' images (GET /creatives/...: an 80x80 PNG), for the system
 * property com.amoad.imageServerUrl = {@link #imageServerUrl()}.
 */
public final class AdServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, String> ads = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** Port 0 takes a free one. */
    public AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ad", this::handle);
        server.createContext("/creatives/", this::image);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ad";
    }

    /** Stands for the image host the video buttons name. */
    public String imageServerUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The HTML served for a zone. */
    public void putAd(String sid, String html) {
        ads.put(sid, html);
    }

    public List<String> requests() {
        return requests;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String sid = query != null && query.startsWith("sid=")
                ? URLDecoder.decode(query.substring(4), "UTF-8") : "";
        requests.add(sid);
        String html = ads.get(sid);
        byte[] body = html == null ? new byte[0] : html.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(html == null ? 204 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        BufferedImage image = new BufferedImage(80, 80, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }
}
