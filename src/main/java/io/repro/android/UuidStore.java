/*
 * Holds one identifier for the installation: on class initialisation it reads the "uuid" entry
 * from the private "io.repro.persistent_data" preferences and, if none is found, makes an "sdk-"
 * prefixed random UUID and saves it there.
 */
package io.repro.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.UUID;

final class UuidStore {
    private static String uuid = "";

    static {
        // Runs once, on first use of the class, so AppUtils.getApplication() must already return
        // the application by then.
        loadUuid();
        if (uuid.isEmpty()) {
            createUuid();
            //createしてstoreに保存
        }
    }

    static String getUuid() {
        return uuid;
    }

    private static void loadUuid() {
        final SharedPreferences pref = AppUtils.getApplication()
                                               .getSharedPreferences("io.repro.persistent_data", Context.MODE_PRIVATE);
        final Map<String, ?> allPrefs = pref.getAll();

        for (Map.Entry<String, ?> e : allPrefs.entrySet()) {
            if ("uuid".equals(e.getKey())) {
                uuid = e.getValue().toString();
                break;
            }
        }
    }

    private static void createUuid() {
        uuid = "sdk-" + UUID.randomUUID().toString();
        final SharedPreferences.Editor editor = AppUtils.getApplication().getSharedPreferences("io.repro.persistent_data", Context.MODE_PRIVATE).edit();
        editor.putString("uuid", uuid);
        editor.apply();
    }
}
