package io.repro.android.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deep copies of JSON trees, so a copy handed to another thread never shares nested objects with
 * the buffer it came from.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    public static JSONArray copyArray(JSONArray array) {
        if (array == null) {
            return null;
        }
        try {
            return new JSONArray(array.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject copyObject(JSONObject object) {
        if (object == null) {
            return null;
        }
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
