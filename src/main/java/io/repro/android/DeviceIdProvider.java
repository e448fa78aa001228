/*
 * Reads the ANDROID_ID secure setting through the application's content resolver and returns it,
 * returning an empty string after reporting an error when the setting is null.
 */
package io.repro.android;

import android.annotation.SuppressLint;
import android.provider.Settings;

final class DeviceIdProvider {
    @SuppressLint("HardwareIds")
    static String getAndroidId() {
        @SuppressWarnings("HardwareIds") String androidID = Settings.Secure.getString(
            AppUtils.getApplication().getContentResolver(),
            Settings.Secure.ANDROID_ID);

        if (androidID == null) {
            Assertions.reportError("androidID should not be null");
            androidID = "";
        }

        return androidID;
    }
}
