package io.repro.android.util;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONObject;

/**
 * Blocking HTTP calls of the SDK: run them off the main thread. The callback runs on the calling
 * thread before the call returns.
 */
public final class InsightApi {

    public interface Callback {
        void onSuccess(InputStream stream);

        /**
         * An HTTP 401 arrives as a plain IOException; other HTTP errors carry the status and the
         * error body with no throwable; a failed connection carries its exception.
         */
        void onFailure(int statusCode, InputStream errorStream, Throwable e);
    }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private InsightApi() {
    }

    public static String buildAuthorization(String user, String password) {
        byte[] credentials = (user + ":" + password).getBytes(UTF_8);
        return "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
    }

    public static void postRequest(String url, String authorization, JSONObject params, Callback callback) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            byte[] body = params.toString().getBytes(UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            send(connection, new java.io.ByteArrayInputStream(body), callback);
        } catch (IOException e) {
            callback.onFailure(-1, null, e);
        }
    }

    public static void put(String url, Map<String, String> headers, File file, Callback callback) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("PUT");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setFixedLengthStreamingMode(file.length());
            try (InputStream in = new FileInputStream(file)) {
                send(connection, in, callback);
            }
        } catch (IOException e) {
            callback.onFailure(-1, null, e);
        }
    }

    private static void send(HttpURLConnection connection, InputStream body, Callback callback) throws IOException {
        connection.setConnectTimeout(30 * 1000);
        connection.setReadTimeout(30 * 1000);
        connection.setDoOutput(true);
        try {
            try (OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = body.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                callback.onFailure(status, null, new IOException("HTTP 401 " + connection.getResponseMessage()));
            } else if (status / 100 == 2) {
                callback.onSuccess(connection.getInputStream());
            } else {
                callback.onFailure(status, connection.getErrorStream(), null);
            }
        } finally {
            connection.disconnect();
        }
    }
}
