/*
 * Stand-in for Yahoo! JAPAN YConnect's hybrid sign-in (not served). requestAuthorization answers as
 * the authorization server would: it sends the app its redirect URI (ACTION_VIEW, this package)
 * carrying a new access token, made for this sign-in, and the request's state in the fragment;
 * parseAuthorizationResponse checks that answer and keeps the token for getAccessToken.
 */
package jp.co.yahoo.yconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class YConnectHybrid {
    private static final YConnectHybrid INSTANCE = new YConnectHybrid();

    private String clientId;
    private String redirectUri;
    private String state;
    private String accessToken;

    public static YConnectHybrid getInstance() {
        return INSTANCE;
    }

    public void init(String clientId, String redirectUri, String state) {
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.state = state;
    }

    public void requestAuthorization(Context context) {
        if (clientId == null || redirectUri == null || state == null) {
            throw new IllegalStateException("init(clientId, redirectUri, state) first");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        Uri answer = Uri.parse(redirectUri).buildUpon()
                .encodedFragment("access_token=" + token + "&token_type=Bearer&expires_in=3600&state="
                        + Uri.encode(state))
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, answer).setPackage(context.getPackageName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void parseAuthorizationResponse(Uri uri, String redirectUri, String state) {
        if (uri == null || !uri.toString().startsWith(redirectUri)) {
            throw new IllegalArgumentException("not an answer to " + redirectUri + ": " + uri);
        }
        Map<String, String> fields = new HashMap<>();
        String fragment = uri.getEncodedFragment();
        for (String pair : fragment == null ? new String[0] : fragment.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        if (fields.containsKey("error")) {
            throw new IllegalStateException("authorization refused: " + fields.get("error"));
        }
        if (state == null || !state.equals(fields.get("state"))) {
            throw new IllegalStateException("state does not match");
        }
        String token = fields.get("access_token");
        if (token == null || token.isEmpty()) {
            throw new IllegalStateException("no access token in " + uri);
        }
        accessToken = token;
    }

    public String getAccessToken() {
        return accessToken;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
