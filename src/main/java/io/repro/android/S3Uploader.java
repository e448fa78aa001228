/*
 * Uploads one local file as an authenticated PUT to the configured storage URL. It builds the
 * object path, hashes the file, signs the host, content-type, date and hash headers, adds the
 * Authorization header, and sends the file through InsightApi. Every failure reports a message
 * through the callback and stops there, with no exception thrown.
 */
package io.repro.android;

import android.net.Uri;

import io.repro.android.util.AwsSigner;
import io.repro.android.util.InsightApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

final class S3Uploader {

    interface UploadCallback {
        void onSuccess(InputStream stream);
        void onError(String localizedMessage);
    }

    static void upload(String path, String bucketName, String keyPrefix, String accessKey, String secretKey, final UploadCallback callback) {
        File file = new File(path);
        if (!file.exists()) {
            callback.onError("Invalid File: " + path);
            return;
        }

        // For example, bucket "b", prefix "p/" and file "/data/s.mp4" give "/b/p/s.mp4". The
        // prefix is joined directly, so any separator must already be in it.
        String uri = "/" + bucketName + "/" + keyPrefix + file.getName();
        String storageUrl = ReproConfig.serverSettings.getStorageUrl();
        String url = storageUrl + uri;
        // The signed Host is the one the request is sent to (with its port, if the URL has one).
        final String host = Uri.parse(storageUrl).getEncodedAuthority();
        Date now = new Date();
        // The date passes through the session time offset, so the signature date follows the
        // offset clock rather than the raw device clock.
        final String XAmzDate = AwsSigner.formatDate(Session.applyTimeOffset(now));
        final String XAmzContentSha256;
        try (FileInputStream stream = new FileInputStream(file)) {
            // The file is read once here for the hash, and try-with-resources closes the stream.
            // InsightApi reads the file again for the body.
            XAmzContentSha256 = AwsSigner.sha256(stream);
        } catch (IOException | NoSuchAlgorithmException e) {
            callback.onError("sha256 calculation failed: " + e);
            return;
        }

        final AwsSigner calculator = new AwsSigner(accessKey, secretKey);
        // These four headers are the ones passed to the signer, so each must match exactly what is
        // sent.
        final HashMap<String, String> headers = new HashMap<String, String>() {{
            put("Host", host);
            put("Content-type", "application/octet-stream");
            put("X-Amz-Date", XAmzDate);
            put("X-Amz-Content-SHA256", XAmzContentSha256);
        }};

        String authorization;
        try {
            authorization = calculator.sign("ap-northeast-1", "s3", "PUT", uri, headers, XAmzDate, XAmzContentSha256);
        } catch (AwsSigner.SigningException e) {
            callback.onError("authorization calculation failed: " + e);
            return;
        }

        // Authorization goes into a copy, so the map that was signed stays unchanged.
        Map<String, String> mergedHeaders = new HashMap<>(headers);
        mergedHeaders.put("Authorization", authorization);
        InsightApi.put(url, mergedHeaders, file, new InsightApi.Callback() {
            @Override
            public void onFailure(int statusCode, InputStream stream, Throwable e) {
                // A failure without a Throwable gives an empty error text instead of "null".
                String message = e != null ? e.getLocalizedMessage() : "";
                callback.onError("status: " + statusCode + ", data: " + AppUtils.readStream(stream) + ", error: " + message);
            }

            @Override
            public void onSuccess(InputStream stream) {
                callback.onSuccess(stream);
            }
        });
    }
}
