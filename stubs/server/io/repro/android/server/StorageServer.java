package io.repro.android.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the storage the analytics SDK uploads its files to (signed PUT /<bucket>/<key>), on
 * 127.0.0.1. It checks the request's SigV4 form (Authorization with the key id it issued, the
 * region ap-northeast-1 and service s3, the signed headers host, x-amz-content-sha256 and
 * x-amz-date, a credential day equal to X-Amz-Date's), that X-Amz-Content-SHA256 is the body's
 * digest, and the signature itself, computed from the request (canonical request, string to sign,
 * a key derived from its secret key, the day, region and service); it keeps the files it accepts
 * (403 otherwise).
 * The config stand-in hands out its keys; the settings asset's aws.s3URL points the SDK here.
 * Run: main [port] (18483 when none is given: the port of src/main/assets/repro.config.json).
 */
public final class StorageServer implements AutoCloseable {

    public static final String ACCESS_KEY_ID = "STANDINSTORAGEKEY";
    public static final String SECRET_ACCESS_KEY = "stand-in-storage-secret";

    private static final Pattern AUTHORIZATION = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/ap-northeast-1/s3/aws4_request, "
                    + "SignedHeaders=([a-z0-9;-]+), Signature=([0-9a-f]{64})");
    private static final Pattern AMZ_DATE = Pattern.compile("(\\d{8})T\\d{6}Z");

    private final HttpServer server;
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<String> refusals = new ArrayList<>();

    /**
     * Port 0 takes a free one.
     */
    public StorageServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        StorageServer server = new StorageServer(args.length > 0 ? Integer.parseInt(args[0]) : 18483);
        System.out.println("storage server: " + server.url());
    }

    /**
     * The URL the SDK's storage setting takes.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The paths (/<bucket>/<key>) of the files kept, in the order they came.
     */
    public synchronized List<String> paths() {
        return new ArrayList<>(files.keySet());
    }

    public synchronized byte[] file(String path) {
        return files.get(path);
    }

    /**
     * Why requests were refused, in order.
     */
    public synchronized List<String> refusals() {
        return new ArrayList<>(refusals);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getRawPath();
        String problem = check(exchange, body);
        synchronized (this) {
            if (problem == null) {
                files.put(path, body);
            } else {
                refusals.add(path + ": " + problem);
            }
        }
        byte[] answer = (problem == null ? "" : "<Error><Code>AccessDenied</Code><Message>" + problem
                + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(problem == null ? 200 : 403, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String check(HttpExchange exchange, byte[] body) {
        if (!exchange.getRequestMethod().equals("PUT")) {
            return "method " + exchange.getRequestMethod();
        }
        if (exchange.getRequestURI().getRawPath().split("/").length < 3) {
            return "no bucket and key";
        }
        String date = exchange.getRequestHeaders().getFirst("X-Amz-Date");
        Matcher dateForm = AMZ_DATE.matcher(date == null ? "" : date);
        if (!dateForm.matches()) {
            return "X-Amz-Date " + date;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher form = AUTHORIZATION.matcher(authorization == null ? "" : authorization);
        if (!form.matches()) {
            return "Authorization " + authorization;
        }
        if (!form.group(1).equals(ACCESS_KEY_ID)) {
            return "unknown key id " + form.group(1);
        }
        if (!form.group(2).equals(dateForm.group(1))) {
            return "credential day " + form.group(2) + " is not the day of " + date;
        }
        List<String> signed = List.of(form.group(3).split(";"));
        if (!signed.contains("host") || !signed.contains("x-amz-date") || !signed.contains("x-amz-content-sha256")) {
            return "signed headers " + form.group(3);
        }
        String sha = exchange.getRequestHeaders().getFirst("X-Amz-Content-SHA256");
        if (!sha256(body).equals(sha)) {
            return "X-Amz-Content-SHA256 is not the body's";
        }
        if (!form.group(4).equals(signature(exchange, date, form.group(2), form.group(3), sha))) {
            return "signature does not match";
        }
        return null;
    }

    /** The request's SigV4 signature, computed with this server's secret key. */
    private static String signature(HttpExchange exchange, String date, String day, String signedHeaders, String sha) {
        String query = exchange.getRequestURI().getRawQuery();
        StringBuilder canonical = new StringBuilder(exchange.getRequestMethod()).append('\n')
                .append(canonicalPath(exchange.getRequestURI().getPath())).append('\n')
                .append(query == null ? "" : String.join("&", new TreeSet<>(List.of(query.split("&"))))).append('\n');
        for (String name : signedHeaders.split(";")) {
            String value = exchange.getRequestHeaders().getFirst(name);
            canonical.append(name).append(':').append(value == null ? "" : value.trim()).append('\n');
        }
        canonical.append('\n').append(signedHeaders).append('\n').append(sha);
        String scope = day + "/ap-northeast-1/s3/aws4_request";
        String toSign = "AWS4-HMAC-SHA256\n" + date + "\n" + scope + "\n"
                + sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
        byte[] key = ("AWS4" + SECRET_ACCESS_KEY).getBytes(StandardCharsets.UTF_8);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            for (String part : new String[] {day, "ap-northeast-1", "s3", "aws4_request", toSign}) {
                mac.init(new SecretKeySpec(key, "HmacSHA256"));
                key = mac.doFinal(part.getBytes(StandardCharsets.UTF_8));
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return hex(key);
    }

    /** The decoded path with every byte but the unreserved characters and '/' as %XX. */
    private static String canonicalPath(String path) {
        StringBuilder out = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            out.append(c < 128 && (Character.isLetterOrDigit(c) || "-_.~/".indexOf(c) >= 0)
                    ? String.valueOf(c) : String.format("%%%02X", (int) c));
        }
        return out.toString();
    }

    private static String sha256(byte[] body) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(body));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
