/*
 * Helpers for building signed query strings and for checking which apps or links the device can
 * handle, plus a campaign filter. getCampaigns reads the JSON list cached in PrefStore under
 * "SHOTAPP_CAMPAIGN_LIST". filterCampaigns then keeps the "c" code of each entry whose "u" link no
 * installed activity can open. Only the instance methods use the weakly held context; the static
 * helpers take their own.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignProvider {
    private final WeakReference<Context> contextRef;

public CampaignProvider(Context ctx) {
    contextRef = new WeakReference<>(ctx);
    }

/**
 * Returns the lowercase hex SHA-256 of the string's bytes in the platform default charset, always
 * 64 characters. Bytes below 0x10 are padded: 0x0a gives "a" from toHexString, so "0" is prepended
 * to make "0a".
 */
public static String sha256(String value) throws NoSuchAlgorithmException {
    StringBuilder builder = new StringBuilder();
    try {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(value.getBytes());
        byte[] b = digest.digest();
        int len = b.length;
        for (int i = 0; i < len; i++) {
            String s = Integer.toHexString(b[i] & 0xff);
            if (s.length() == 1) {
                builder.append("0");
            }
            builder.append(s);
        }
    } catch (NoSuchAlgorithmException e2) {
        throw e2;
    }
    return builder.toString();
    }

/**
 * Builds key=value& pairs in the map's sorted key order, then appends digest= and the SHA-256 of
 * every raw, unencoded value followed by ";", with the secret appended last. Example: {a:"1", b:"x
 * y"} with secret "s" gives "a=1&b=x+y&digest=" plus sha256("1;x y;s"). Keys and values must be
 * Strings, and a null value fails in URLEncoder. Null params give null.
 */
public static String buildQuery(SortedMap params, String secret)
        throws UnsupportedEncodingException, NoSuchAlgorithmException {
    String query = null;
    if (params != null) {
        StringBuilder encoded = new StringBuilder();
        StringBuilder digestInput = new StringBuilder();
        for (Object key : params.keySet()) {
            String value = (String) params.get(key);
            try {
                String encodedKey = URLEncoder.encode((String) key, "UTF-8");
                String encodedValue = URLEncoder.encode(value, "UTF-8");
                encoded.append(encodedKey).append("=").append(encodedValue)
                        .append("&");
                digestInput.append(value).append(";");
            } catch (UnsupportedEncodingException e2) {
                throw e2;
            }
        }

        if (secret != null) {
            digestInput.append(secret);
        }
        query =
                encoded.append("digest=")
                        .append(sha256(digestInput.toString())).toString();
    }
    return query;
    }

/**
 * True when at least one activity resolves ACTION_VIEW for the URL with MATCH_DEFAULT_ONLY,
 * meaning a plain implicit intent can open it.
 */
public static boolean canHandleUri(Context ctx, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse(url));
    return ctx.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

public static String nullToEmpty(String original) {
    return original == null ? "" : original;
    }

/**
 * UTF-8 URL encoding; null gives "".
 */
public static String encode(String value) {
    try {
        return URLEncoder.encode(nullToEmpty(value), "UTF-8");
    } catch (UnsupportedEncodingException e) {
        return nullToEmpty(value);
    }
    }

/**
 * Looks the package up by name; a NameNotFoundException means it is not installed.
 */
public static boolean isAppInstalled(Context appCtx, String appName) {
    PackageManager pm = appCtx.getPackageManager();
    boolean app_installed = false;
    try {
        pm.getApplicationInfo(appName, PackageManager.GET_META_DATA);
        app_installed = true;
    } catch (PackageManager.NameNotFoundException e) {
        app_installed = false;
    }
    return app_installed;
    }

/**
 * Keeps only campaigns whose link nothing on the device can open. A malformed entry is logged and
 * skipped without stopping the rest, and null input gives an empty list.
 */
private List filterCampaigns(JSONArray targets) {
    List<String> result = new ArrayList();
    if (targets == null) {
        return result;
    }
    for (int i = 0; i < targets.length(); i++) {
        JSONObject target = null;
        try {
            target = targets.getJSONObject(i);
            boolean available = canHandleUri(contextRef.get(),
                target.getString("u"));
            if (!available) {
                result.add(target.getString("c"));
            }
        } catch (JSONException e) {
            Log.e("appdriver-log", "JSON format exception", e);
            }
        }
    return result;
    }

/**
 * Returns null when the context is gone, when nothing is cached, or when the cached object has no
 * "list" array (getJSONArray throws, and the exception is caught here).
 */
private JSONArray loadCampaignList() {
    JSONArray campaignList = null;
    Context ctx = contextRef.get();
    if (ctx != null) {
        PrefStore store = new PrefStore(ctx);
        try {
            JSONObject campaignListJson = store.getJson("SHOTAPP_CAMPAIGN_LIST");
            if (campaignListJson != null) {
                campaignList = campaignListJson.getJSONArray("list");
            }
        } catch (JSONException e) {
            Log.e("appdriver-log", "JSON format exception", e);
            }
        }
    return campaignList;
    }

public final List getCampaigns() {
    return filterCampaigns(loadCampaignList());
    }
}
