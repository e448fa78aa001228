/*
 * Keeps a user's profile attributes in memory as a JSONObject that maps each key to a
 * {"type","value"} object, and stores each key in SharedPreferences named "io.repro.user.v2." plus
 * the user id as a two-element string set. The constructor posts a load task that reads the legacy
 * string-only preferences and then the v2 preferences, optionally merging the anonymous user's
 * entries first and writing the merged result back. Each setter validates the key and typed value
 * on the caller's thread, then posts a task that updates the JSON under the lock and commits the
 * single key. copyProfile posts a snapshot task and blocks until it has run. Every access to
 * profile shown here happens inside posted tasks that hold lock.
 */
package io.repro.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import io.repro.android.user.UserProfileGender;
import io.repro.android.util.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User Profile means information used to identify a user.
 */
final class UserProfile {
    /**
     * Read and written only inside posted tasks while holding lock; later puts for the same key
     * replace earlier ones, which decides which source wins when loading.
     */
    private JSONObject profile = new JSONObject();
    /**
     * Set by the task in copyProfile and read by the caller after the latch opens; it keeps the
     * last snapshot between calls.
     */
    private JSONObject clonedProfile = null;
    private final String userId;
    private final Object lock = new Object();

    UserProfile(String userId) {
        this(userId, null);
    }

    /**
     * A null or empty id becomes "anonymous", and a longer id is cut to 191 characters. Merging
     * happens only when a non-empty id is given and the passed profile's id is "anonymous". For
     * example, UserProfile("u1", anon) loads the anonymous entries, then u1's own entries over
     * them, then saves everything to u1's v2 preferences.
     */
    UserProfile(String userId, UserProfile anonymousUserProfile) {
        String mergeFrom = null;
        if (userId != null && !userId.isEmpty()) {
            this.userId = UserProfile.trimUserId(userId);
            if (anonymousUserProfile != null && anonymousUserProfile.userId.equals("anonymous")) {
                mergeFrom = "anonymous";
            }
        } else {
            this.userId = "anonymous";
        }

        // An effectively final copy is needed so the anonymous Runnable can capture the merge
        // source.
        final String mergeId = mergeFrom;
        TaskExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // The anonymous entries are loaded first so that this user's own values,
                    // loaded after them, overwrite any key both profiles share.
                    if (mergeId != null) {
                        // Legacy profile (v1)
                        loadLegacyProfile(mergeId);
                        // New profile (v2)
                        loadProfile(mergeId);
                        Logger.logDebug("Merge user profile(id=" + mergeId + ")");
                    }
                    // Within one id the legacy file is read before the v2 file, so a v2 value
                    // replaces a legacy value under the same key.
                    loadLegacyProfile(UserProfile.this.userId);
                    loadProfile(UserProfile.this.userId);
                    Logger.logDebug("Load user profile(id=" + UserProfile.this.userId + "): " + profile);
                    // The merged profile is persisted only after a merge, and it goes into the v2
                    // file of this user; neither legacy file is rewritten.
                    if (mergeId != null) {
                        saveProfile();
                    }
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void putValue(final String key, final TypedValue<?> value, boolean sdkOnly) {
        if (!validate(key, value, sdkOnly)) {
            return;
        }

        Logger.logDebug("Set user profile: " + key + " = " + value);

        TaskExecutor.getInstance().post(new Runnable() {
            @SuppressLint("CommitPrefEdits")
            public void run() {
                try {
                    synchronized (lock) {
                        profile.put(key, value.toJson());
                    }
                    // Only the changed key is written, and commit() writes it synchronously on the
                    // executor's thread; any exception from the JSON put or the write is caught
                    // and logged.
                    SharedPreferences p = AppUtils.getApplication().getSharedPreferences("io.repro.user.v2." + userId, Context.MODE_PRIVATE);
                    p.edit().putStringSet(key, value.toStringSet()).commit();
                } catch (Exception e) {
                    Logger.logWarning("Failed to set profile");
                }
            }
        });
    }

    /**
     * Null and empty ids are returned unchanged. For example, a 200-character id keeps its first
     * 191 characters, and the warning logs both forms.
     */
    static String trimUserId(String userId) {
        int maxLength = 191;
        if (userId == null || userId.isEmpty()) {
            return userId;
        }
        if (userId.length() > maxLength) {
            String trimmedUserId = userId.substring(0, maxLength);
            Logger.logWarning("Too long user id : The user id must be shorter than " + maxLength + " characters. It is trimmed to fit within " + maxLength + " characters.\n" +
                    "original: '" + userId + "'\n" +
                    "trimmed:  '" + trimmedUserId + "'");
            return trimmedUserId;
        }
        return userId;
    }

    /**
     * The checks run in order: the key must be non-empty, must not use the "___repro___" prefix
     * unless sdkOnly is set, and may have at most 255 characters. Only then does the value's own
     * validate run, and it writes its reason into the buffer. Every failing path sets s, so a
     * warning is always logged before false is returned.
     */
    private boolean validate(String key, TypedValue<?> value, boolean sdkOnly) {
        String s = null;
        if (key == null || key.isEmpty()) {
            s = "The key of User Profile can't be empty";
        } else if (!sdkOnly && key.startsWith("___repro___")) {
            s = "The key of User Profile can't start with \"___repro___\"";
        } else if (key.length() > 255) {
            s = "The length of the key of User Profile must be lower than or equals to " + 255;
        } else {
            StringBuffer stringBuffer = new StringBuffer();
            if (value.validate(stringBuffer)) {
                return true;
            }
            s = stringBuffer.toString();
        }
        if (s != null) {
            Logger.logWarning("Validation failed for User Profile: key = " + key + ", value = " + value + ": " + s);
        }
        return false;
    }

    /**
     * Legacy files are named "io.repro.user." plus the id and hold plain strings, which load as
     * "string" values. Non-string entries are skipped. If an exception occurs, it is reported, and
     * entries added before it stay in profile.
     */
    private void loadLegacyProfile(String userId) {
        try {
            SharedPreferences p = AppUtils.getApplication().getSharedPreferences("io.repro.user." + userId, Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> entry: p.getAll().entrySet()) {
                Object v = entry.getValue();
                if (v != null && v instanceof String) {
                    profile.put(entry.getKey(), new StringValue((String)v).toJson());
                }
            }
        } catch (Exception e) {
            // Ignore here for invalid profile entry.
            Assertions.reportError("Failed to load profile");
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void saveProfile() {
        SharedPreferences p = AppUtils.getApplication().getSharedPreferences("io.repro.user.v2." + userId, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();

        Iterator<?> keys = profile.keys();
        while(keys.hasNext()) {
            String key = (String) keys.next();
            TypedValue<?> value = null;
            try {
                value = TypedValue.fromJson(profile.getJSONObject(key));
            } catch (JSONException e1) {
                Assertions.reportErrorWithCause("invalid json object", e1);
            }
            if (value != null) {
                e.putStringSet(key, value.toStringSet());
            } else {
                Assertions.reportError("value is null for key: " + key);
            }
        }
        e.commit();
    }

    /**
     * fromPreferences builds the whole map before anything is put, so an exception thrown while
     * parsing one entry (such as a malformed int) leaves profile without any of this id's v2
     * entries.
     */
    private void loadProfile(String userId) {
        try {
            SharedPreferences p = AppUtils.getApplication().getSharedPreferences("io.repro.user.v2." + userId, Context.MODE_PRIVATE);
            Map<String, TypedValue<?>> m = TypedValue.fromPreferences(p);
            for (Map.Entry<String, TypedValue<?>> entry: m.entrySet()) {
                profile.put(entry.getKey(), entry.getValue().toJson());
            }
        } catch (Exception e) {
            Assertions.reportError("Failed to load profile");
        }
    }

    /**
     * Builds language[-script][-country], adding the script only on API 21 and later. For example,
     * a default locale of Japanese in Japan gives "ja-JP", and Chinese with the Hant script in
     * Taiwan gives "zh-Hant-TW". An empty result is not stored at all.
     */
    void setLocale() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String l = "";
        if (language != null && !language.isEmpty()) {
            l += language;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            String script = locale.getScript();
            if (script != null && !script.isEmpty()) {
                l += "-" + script;
            }
        }
        if (country != null && !country.isEmpty()) {
            l += "-" + country;
        }
        if (!l.isEmpty()) {
            putValue("___repro___locale", new LocaleValue(l), true);
        }
    }

    /**
     * A gender outside the three handled cases maps to null, which StringValue's validation
     * rejects, so nothing is stored.
     */
    void setGender(UserProfileGender gender) {
        putValue("___repro___gender", new GenderValue(gender), true);
    }

    /**
     * Stored under a reserved key as a "string" value, and accepted only if it matches Android's
     * EMAIL_ADDRESS pattern.
     */
    void setEmailAddress(String emailAddress) {
        putValue("___repro___email_address", new EmailAddressValue(emailAddress), true);
    }

    /**
     * The public setters pass sdkOnly false, so keys starting with "___repro___" are rejected for
     * them.
     */
    void setDecimal(String key, Double value) {
        putValue(key, new DecimalValue(value), false);
    }

    void setInt(String key, Integer value) {
        putValue(key, new IntValue(value), false);
    }

    void setString(String key, String value) {
        putValue(key, new StringValue(value), false);
    }

    void setDateTime(String key, Date value) {
        putValue(key, new DateTimeValue(value), false);
    }

    /**
     * Stored as a GMT-formatted "datetime" string through DateTimeValue's Date constructor.
     */
    void setLastSessionDate(Date date) {
        putValue("___repro___last_session_date", new DateTimeValue(date), true);
    }

    /**
     * Stores the default zone id, such as "Asia/Tokyo"; an empty id is skipped.
     */
    void setTimeZone() {
        TimeZone timeZone = TimeZone.getDefault();
        String tzId = "";
        if (timeZone != null) {
            tzId = timeZone.getID();
        }
        if (!tzId.isEmpty()) {
            putValue("___repro___time_zone", new StringValue(tzId), true);
        }
    }

    /**
     * Blocks the caller until the posted task has taken a snapshot with JsonUtils.copyObject. If
     * the wait is interrupted, it returns whatever clonedProfile already holds: null on the first
     * call, or an earlier snapshot.
     */
    JSONObject copyProfile() {
        final CountDownLatch latch = new CountDownLatch(1);

        TaskExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    clonedProfile = JsonUtils.copyObject(profile);
                    // The count-down comes after the assignment, so the waiting caller reads the
                    // new snapshot.
                    latch.countDown();
                }
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            Logger.logWarning("Synchronization for profile cloning failed.");
        }

        return clonedProfile;
    }

    /* ------------------------------
     *  model classes: private
     */

    private static abstract class TypedValue<T> {
        /**
         * One of "string", "int", "decimal" or "datetime". The gender, email and locale values use
         * "string" through StringValue, so they reload as plain StringValue.
         */
        private final String type;
        protected final T value;

        TypedValue(String type, T value) {
            this.type = type;
            this.value = value;
        }

        /**
         * Returns null for an unknown type tag or malformed JSON. The int and decimal cases read
         * the value back as numbers, and the datetime case keeps the stored string as it is.
         */
        static TypedValue<?> fromJson(JSONObject json) {
            try {
                String type = (String) json.get("type");
                switch (type) {
                    case "string":
                        return new StringValue(json.getString("value"));
                    case "int":
                        return new IntValue(json.getInt("value"));
                    case "decimal":
                        return new DecimalValue(json.getDouble("value"));
                    case "datetime":
                        return new DateTimeValue(json.getString("value"));
                    default:
                        break;
                }
            } catch (JSONException e) {
                Assertions.reportErrorWithCause("unknown format of Value", e);
            }
            return null;
        }

        /**
         * Each preference must be a set holding a "type:" element and a "value:" element, in any
         * order. For example, {"type:int","value:42"} becomes IntValue(42). Non-set entries,
         * entries missing either element, and unknown types are skipped. A parse failure from
         * parseInt or parseDouble propagates to the caller.
         */
        static Map<String, TypedValue<?>> fromPreferences(SharedPreferences sharedPrefs) {
            Map<String, TypedValue<?>> map = new HashMap<>();
            for (Map.Entry<String, ?> entry: sharedPrefs.getAll().entrySet()) {
                Object v = entry.getValue();
                if (v != null && v instanceof Set) {
                    String type = null;
                    String val = null;
                    for (Object a: (Set)v) {
                        if (a != null && a instanceof String) {
                            String s = (String) a;
                            if (s.startsWith("type:")) {
                                // The prefix "type:" is five characters long and "value:" is six,
                                // so each substring keeps only the text after its prefix.
                                type = s.substring(5);
                            } else if (s.startsWith("value:")) {
                                val = s.substring(6);
                            }
                        }
                    }
                    if (type != null && val != null) {
                        switch (type) {
                            case "string":
                                map.put(entry.getKey(), new StringValue(val));
                                break;
                            case "int":
                                map.put(entry.getKey(), new IntValue(Integer.parseInt(val)));
                                break;
                            case "decimal":
                                map.put(entry.getKey(), new DecimalValue(Double.parseDouble(val)));
                                break;
                            case "datetime":
                                map.put(entry.getKey(), new DateTimeValue(val));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            return map;
        }

        boolean isNull() {
            return value == null;
        }

        abstract boolean validate(StringBuffer stringBuffer);

        /**
         * The value is stored as its raw object, an Integer or a Double for numeric types, which
         * fromJson reads back with getInt and getDouble.
         */
        JSONObject toJson() throws JSONException {
            if (this.isNull()) {
                return null;
            }
            return new JSONObject().put("type", type).put("value", value);
        }

        /**
         * Gives the shape that fromPreferences parses. For example, DecimalValue(1.5) yields
         * {"type:decimal","value:1.5"}. A null value yields null instead of a set.
         */
        Set<String> toStringSet() {
            if (this.isNull()) {
                return null;
            }
            return new HashSet<String>() {{
                add("type:" + type);
                add("value:" + value.toString());
            }};
        }

        @Override
        public String toString() {
            return value + "(" + type + ")";
        }
    }

    private static class StringValue extends TypedValue<String> {
        StringValue(String value) {
            super("string", value);
        }
        @Override
        boolean validate(StringBuffer stringBuffer) {
            if (this.isNull()) {
                stringBuffer.append("The value of User Profile can't be null");
                return false;
            } else if (value.length() > 255) {
                stringBuffer.append("The length of the value of User Profile must be lower than or equals to ");
                stringBuffer.append(255);
                return false;
            } else {
                return true;
            }
        }
    }

    private static class IntValue extends TypedValue<Integer> {
        IntValue(Integer value) {
            super("int", value);
        }
        @Override
        boolean validate(StringBuffer stringBuffer) {
            if (this.isNull()) {
                stringBuffer.append("The value of User Profile can't be null");
                return false;
            } else {
                return true;
            }
        }
    }

    private static class DecimalValue extends TypedValue<Double> {
        DecimalValue(Double value) {
            super("decimal", value);
        }
        @Override
        boolean validate(StringBuffer stringBuffer) {
            if (this.isNull()) {
                stringBuffer.append("The value of User Profile can't be null");
                return false;
            } else if (Double.isNaN(value)) {
                stringBuffer.append("The value of Double User Profile can't be NaN");
                return false;
            } else if (Double.isInfinite(value)) {
                stringBuffer.append("The value of Double User Profile can't be Inf");
                return false;
            } else {
                return true;
            }
        }
    }

    private static class DateTimeValue extends TypedValue<String> {
        DateTimeValue(String value) {
            super("datetime", value);
        }
        /**
         * Formats the Date in GMT with millisecond precision; the epoch, for example, becomes
         * "1970-01-01 00:00:00.000". The String constructor is used when reloading, so the stored
         * text is never parsed back into a Date.
         */
        DateTimeValue(Date value) {
            super("datetime", value != null ? dateFormat().format(value) : null);
        }
        @Override
        boolean validate(StringBuffer stringBuffer) {
            if (this.isNull()) {
                stringBuffer.append("The value of User Profile can't be null");
                return false;
            } else {
                return true;
            }
        }
        /**
         * A new formatter is built on each call, so no SimpleDateFormat instance, which is not
         * thread-safe, is shared.
         */
        private static SimpleDateFormat dateFormat() {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            return df;
        }
    }

    private static class GenderValue extends StringValue {
        GenderValue(UserProfileGender gender) {
            super(GenderValue.genderToString(gender));
        }
        private static String genderToString(UserProfileGender gender) {
            switch (gender) {
                case MALE:
                    return "male";
                case FEMALE:
                    return "female";
                case OTHER:
                    return "other";
                default:
                    return null;
            }
        }
    }

    private static class EmailAddressValue extends StringValue {
        EmailAddressValue(String value) {
            super(value);
        }
        @Override
        boolean validate(StringBuffer stringBuffer) {
            if (!super.validate(stringBuffer)) {
                return false;
            } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                stringBuffer.append("The value of Email Address is invalid");
                return false;
            } else {
                return true;
            }
        }
    }

    private static class LocaleValue extends StringValue {
        /**
         * A language of 2 to 8 letters, an optional 4-letter script, and an optional 2-letter or
         * 3-digit region. For example, "zh-Hant-TW" and "es-419" match, while "e-US" does not.
         */
        private static Pattern pattern = Pattern.compile("^[a-zA-Z]{2,8}(-[a-zA-Z]{4})?(-[a-zA-Z]{2}|-[0-9]{3})?$");
        LocaleValue(String value) {
            super(value);
        }
        @Override
        boolean validate(StringBuffer stringBuffer) {
            if (!super.validate(stringBuffer)) {
                return false;
            } else if (!pattern.matcher(value).find()) {
                stringBuffer.append("The value of Locale is invalid");
                return false;
            } else {
                return true;
            }
        }
    }
}
