/*
 * Thin wrapper over one private SharedPreferences file, "appdriver_shared_prefs", where the SDK
 * stores ids, deep-link data, cached JSON and the pending request queue. Every write uses commit,
 * so it is on disk when the call returns. saveQueue writes pending requests as a JSON array under
 * "QUEUE_REQ", and restoreQueue reads them back and deletes the key.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrefStore {
    private final SharedPreferences prefs;
    private final WeakReference<Context> contextRef;

/**
 * The context must be non-null here, since it is dereferenced at once.
 */
public PrefStore(Context ctx) {
    contextRef = new WeakReference<>(ctx);
    prefs = contextRef.get().getSharedPreferences("appdriver_shared_prefs", Context.MODE_PRIVATE);
}

public final int getInt(String key, int defValue) {
    return this.prefs.getInt(key, defValue);
}

public final String getString(String key, String defValue) {
    return this.prefs.getString(key, defValue);
}

/**
 * Returns null when nothing is saved, otherwise a new list. The key is removed only after every
 * entry has parsed, so the same requests are not restored twice. If the JSON is malformed, the key
 * stays and the requests parsed before the error are returned.
 */
public final List restoreQueue() {
    String data = this.prefs.getString("QUEUE_REQ", null);
        if (data == null) {
        return null;
        }
        List request = new ArrayList();
    try {
        RequestParser parser = new RequestParser();
        JSONArray array = new JSONArray(data);
        for (int i = 0; i < array.length(); i++) {
        JSONObject object = array.getJSONObject(i);
AbstractRequest parsed = parser.parseRequest(contextRef.get(), object);
        // A request that cannot be rebuilt is dropped, so the queue holds no nulls.
        if (parsed != null) {
            request.add(parsed);
        }
        }
        Editor editor = this.prefs.edit();
        editor.remove("QUEUE_REQ");
        editor.commit();
} catch (JSONException e) {
Log.w("appdriver-log", "restore json to request format error", e);
}
return request;
}

public final JSONObject getJson(String key) {
        String data = this.prefs.getString(key, null);
        JSONObject json = null;
        if (data != null) {
    try {
        json = new JSONObject(data);
        } catch (JSONException e) {
        Log.w("appdriver-log", "saved json format error", e);
        }
    }
return json;
}

public final void putInt(String key, int value) {
    Editor editor = this.prefs.edit();
    editor.putInt(key, value);
    editor.commit();
}

/**
 * A null value is ignored rather than removing the key, so an older value survives; in SetupTask,
 * a link missing a parameter leaves the earlier stored value.
 */
public final void putString(String key, String value) {
    if (value != null) {
        Editor editor = this.prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
}

public final void putJson(String key, JSONObject json) {
    if (json != null) {
        Editor editor = this.prefs.edit();
        editor.putString(key, json.toString());
        editor.commit();
    }
}

/**
 * Null or empty input writes nothing and leaves any earlier saved queue; otherwise the whole key
 * is replaced. A request that fails to serialize is logged and left out, and the rest are still
 * saved.
 */
public final void saveQueue(Collection requests) {
    if (requests != null && !requests.isEmpty()) {
Editor editor = this.prefs.edit();
JSONArray array = new JSONArray();
for (AbstractRequest request : (Collection<AbstractRequest>) requests) {
    try {
        // A request not sent yet has no params until its URL is built; build them so they are saved.
        request.getUrl(contextRef.get());
        array.put(request.toJson());
    } catch (JSONException e) {
        Log.w("appdriver-log", "save request to json format error", e);
    } catch (SdkException e) {
        Log.w("appdriver-log", "save request to json format error", e);
        }
}
editor.putString("QUEUE_REQ", array.toString());
editor.commit();
    }
}
}
