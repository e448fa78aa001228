package io.repro.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a storage request with AWS Signature Version 4 (header form, no query string).
 */
public final class AwsSigner {

    public static final class SigningException extends Exception {
        SigningException(Throwable cause) {
            super(cause);
        }
    }

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String ALGORITHM = "AWS4-HMAC-SHA256";

    private final String accessKeyId;
    private final String secretAccessKey;

    public AwsSigner(String accessKeyId, String secretAccessKey) {
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
    }

    /**
     * Returns the Authorization header value. amzDate is formatDate's form; payloadSha256 the hex
     * digest of the body, as sent in X-Amz-Content-SHA256.
     */
    public String sign(String region, String service, String method, String uri,
                       Map<String, String> headers, String amzDate, String payloadSha256)
            throws SigningException {
        try {
            TreeMap<String, String> sorted = new TreeMap<>();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                sorted.put(header.getKey().toLowerCase(Locale.US), header.getValue().trim());
            }
            StringBuilder canonicalHeaders = new StringBuilder();
            StringBuilder signedHeaders = new StringBuilder();
            for (Map.Entry<String, String> header : sorted.entrySet()) {
                canonicalHeaders.append(header.getKey()).append(':').append(header.getValue()).append('\n');
                signedHeaders.append(signedHeaders.length() == 0 ? "" : ";").append(header.getKey());
            }
            String canonicalRequest = method + "\n" + encodePath(uri) + "\n\n" + canonicalHeaders + "\n"
                    + signedHeaders + "\n" + payloadSha256;

            String day = amzDate.substring(0, 8);
            String scope = day + "/" + region + "/" + service + "/aws4_request";
            String stringToSign = ALGORITHM + "\n" + amzDate + "\n" + scope + "\n"
                    + hex(MessageDigest.getInstance("SHA-256").digest(canonicalRequest.getBytes(UTF_8)));

            byte[] key = hmac(("AWS4" + secretAccessKey).getBytes(UTF_8), day);
            key = hmac(key, region);
            key = hmac(key, service);
            key = hmac(key, "aws4_request");
            String signature = hex(hmac(key, stringToSign));

            return ALGORITHM + " Credential=" + accessKeyId + "/" + scope
                    + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature;
        } catch (Exception e) {
            throw new SigningException(e);
        }
    }

    /**
     * ISO 8601 basic format in UTC, e.g. 20240102T030405Z.
     */
    public static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static String sha256(InputStream stream) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[8192];
        int n;
        while ((n = stream.read(buffer)) != -1) {
            digest.update(buffer, 0, n);
        }
        return hex(digest.digest());
    }

    /**
     * The canonical form of a path: each byte but the unreserved characters and '/' as %XX.
     */
    private static String encodePath(String path) {
        StringBuilder sb = new StringBuilder();
        for (byte b : path.getBytes(UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || c == '/') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "%%%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }
}
