/*
 * Stand-in for qiniu netdiag (not served): one HTTP GET of a URL (HttpURLConnection), reporting
 * the status, the headers, the start of the body and the time taken.
 */
package com.qiniu.android.netdiag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public final class HttpPing {
    static final int TIMEOUT_MS = 10_000;
    static final int BODY_BYTES = 1024;

    private HttpPing() {
    }

    public interface Callback {
        void complete(Result result);
    }

    public static final class Result {
    }

    public static void start(String url, Output output, Callback complete) {
        Command.start("httpping", () -> {
            output.write("GET " + url);
            long t0 = System.currentTimeMillis();
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                int code = c.getResponseCode();
                Map<String, List<String>> headers = c.getHeaderFields();
                output.write("status " + code);
                for (Map.Entry<String, List<String>> h : headers.entrySet()) {
                    if (h.getKey() != null) {
                        output.write(h.getKey() + ": " + String.join(", ", h.getValue()));
                    }
                }
                byte[] body = head(code >= 400 ? c.getErrorStream() : c.getInputStream());
                long duration = System.currentTimeMillis() - t0;
                output.write(new String(body, StandardCharsets.UTF_8));
                output.write("time " + duration + " ms");
                complete.complete(new Result());
            } catch (IOException | IllegalArgumentException e) {
                output.write(e.toString());
                complete.complete(new Result());
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }
        });
    }

    private static byte[] head(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) {
            return out.toByteArray();
        }
        try (InputStream s = in) {
            byte[] buf = new byte[BODY_BYTES];
            int n;
            while (out.size() < BODY_BYTES && (n = s.read(buf, 0, BODY_BYTES - out.size())) > 0) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }
}
