/*
 * Returns a device identifier according to a mode read once from manifest meta-data: the raw
 * ANDROID_ID, an MD5 hex of it salted with an app-specific hash, or a UUID from UuidStore. Every
 * failure path reports an error and falls back to that UUID. DeviceIdModeResolver caches the mode
 * in a static field after the first call. The salt is itself an MD5 hex of "repro:" followed by a
 * meta-data value or the package name, computed by Hasher.
 */
package io.repro.android;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Resolves the device ID according to the configured mode, falling back to a UUID.
 */
final class DeviceId {

    /**
     * Only the mode is cached; the ID itself is looked up again on every call.
     */
    static String getDeviceId() {
        DeviceIdModeResolver.DeviceIdMode mode = DeviceIdModeResolver.getMode();
        Logger.logVerbose("Device ID mode: " + mode);

        switch (mode) {
            case ANDROID_ID:
                return getAndroidId();
            case UUID:
                return UuidStore.getUuid();
            case ANDROID_ID_MD5:
                return getHashedAndroidId();
            default:
                Assertions.reportError("Invalid Device ID mode: fallback to UUID");
                return UuidStore.getUuid();
        }
    }

    private static String getAndroidId() {
        String androidId = DeviceIdProvider.getAndroidId();
        String deviceId;
        if (!androidId.isEmpty()) {
            deviceId = androidId;
        } else {
            Assertions.reportError("Failed to get valid ANDROID_ID: fallback to UUID");
            deviceId = UuidStore.getUuid();
        }
        return deviceId;
    }

    /**
     * Hasher returns "" on failure, so an empty result is treated as a failed hash.
     */
    private static String getHashedAndroidId() {
        String message;
        String androidId = DeviceIdProvider.getAndroidId();
        if (androidId.isEmpty()) {
            message = "Failed to get valid ANDROID_ID: fallback to UUID";
        } else {
            // The digest input is the app hash's hex string followed by the ANDROID_ID, because
            // Hasher puts the salt first.
            String deviceId = Hasher.hash(androidId, Salt.computeAppHash(), "MD5");
            if (!deviceId.isEmpty()) {
                return deviceId;
            }
            message = "Failed to compute hashed ANDROID_ID: fallback to UUID";
        }

        Assertions.reportError(message);
        return UuidStore.getUuid();
    }

    static class Salt {

        static String computeAppHash() {
            // The empty salt adds no prefix. Even when the raw salt is "", the input "repro:" is
            // not empty and still gets hashed.
            return Hasher.hash(APP_SALT_PREFIX + getRawSalt(), "", "MD5");
        }

        /**
         * Preference order: a string meta-data value, then the package name, then "".
         */
        private static String getRawSalt() {
            Bundle metaData = AppUtils.getMetaData();
            if (metaData != null && metaData.containsKey("io.repro.android.DeviceID.Salt")) {
                String hashKey = metaData.getString("io.repro.android.DeviceID.Salt");
                // Bundle.getString returns null when the key holds a value that is not a String,
                // such as a number.
                if (hashKey != null) {
                    return hashKey;
                }
                Logger.logWarning("Failed to get raw salt for hash: invalid meta-data 'io.repro.android.DeviceID.Salt'");
            }

            ApplicationInfo appInfo = AppUtils.getApplicationInfo();
            if (appInfo != null && appInfo.packageName != null) {
                return appInfo.packageName;
            }

            Assertions.reportError("Failed to get raw salt for hash.");
            return "";
        }

        private static final String APP_SALT_PREFIX = "repro:";
    }

    static class Hasher {

        /**
         * Null or empty input gives "" without hashing. A null salt means no prefix.
         */
        static String hash(String str, String salt, String algorithm) {
            if (str == null || str.isEmpty()) {
                Assertions.reportError("Invalid input to hash computation");
                return "";
            }

            String saltedStr = (salt == null) ? str : salt + str;
            try {
                MessageDigest md = MessageDigest.getInstance(algorithm);
                // getBytes uses the platform default charset.
                md.update(saltedStr.getBytes());
                return toHex(md.digest());
            } catch (NoSuchAlgorithmException e) {
                Assertions.reportErrorWithCause("Failed to compute hash:", e);
                return "";
            }
        }

        /**
         * Each byte is masked to 0..255 and padded to two hex digits, so the output is twice as
         * long as the input. For example, byte -1 becomes "ff" and byte 10 becomes "0a".
         */
        private static String toHex(byte[] arr) {
            StringBuilder sb = new StringBuilder();
            for (byte b : arr) {
                String hex = Integer.toHexString(b & 0xFF);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            return sb.toString();
        }
    }

    static class DeviceIdModeResolver {

        /**
         * Resolved once and cached; synchronized so that concurrent first calls see the same
         * result.
         */
        static synchronized DeviceIdMode getMode() {
            if (mode != null) {
                return mode;
            }
            // The default is stored before parsing, so if parsing throws, the default is what gets
            // cached.
            mode = defaultMode;
            try {
                Bundle metaData = AppUtils.getMetaData();
                if (metaData != null) {
                    if (metaData.containsKey("io.repro.android.DeviceID.Mode")) {
                        String modeStr = metaData.getString("io.repro.android.DeviceID.Mode");
                        // valueOf needs the exact, case-sensitive constant name. An unknown name
                        // throws IllegalArgumentException and a null value throws
                        // NullPointerException, and both are caught below.
                        mode = DeviceIdMode.valueOf(modeStr);
                    } else if (metaData.containsKey("io.repro.android.CollectAndroidId")) {
                        Logger.logWarning("Found deprecated metadata 'io.repro.android.CollectAndroidId' in AndroidManifest.xml: use 'io.repro.android.DeviceID.Mode' instead.");
                        boolean collectAndroidId = metaData.getBoolean("io.repro.android.CollectAndroidId", true);
                        mode = collectAndroidId ? DeviceIdMode.ANDROID_ID : DeviceIdMode.UUID;
                    }
                }
            } catch (IllegalArgumentException | NullPointerException e) {
                Logger.logErrorWithError("Failed to get DeviceID mode: fallback to " + defaultMode, e);
            }

            return mode;
        }

        private static final DeviceIdMode defaultMode = DeviceIdMode.ANDROID_ID;
        private static DeviceIdMode mode = null;

        enum DeviceIdMode {
            ANDROID_ID,
            ANDROID_ID_MD5,
            UUID
        }
    }
}
