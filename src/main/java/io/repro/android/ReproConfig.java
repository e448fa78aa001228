/*
 * Holds the SDK's process-wide configuration in static state and fills it in two stages.
 * loadSettingsFile reads a bundled JSON asset once, picks an environment section, and copies its
 * URLs, credentials, flags and storage names into endpoints and serverSettings, falling back to
 * the values of untouched default instances. loadConfig then either applies a local JSON asset
 * named by the localConfig flag or posts device parameters to the insight endpoint from a
 * TaskExecutor task, and applyConfig copies the result into recordingSettings. A failed request is
 * retried up to three times with growing delays before the callback learns whether tracking is
 * allowed. User ID and push registration ID are persisted in private SharedPreferences.
 */
package io.repro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import io.repro.android.util.InsightApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReproConfig {

    /**
     * Comma-joined manufacturer and model, with ",emulator" appended when the product name
     * contains "sdk": maker "Maker", model "M1" and product "sdk_phone" give "Maker,M1,emulator".
     * It is sent as the device parameter of the config request.
     */
    static final String deviceInfo = Build.MANUFACTURER + "," + Build.MODEL
            + (Build.PRODUCT.contains("sdk") ? ",emulator" : "");

    static final String osVersion = Build.VERSION.RELEASE;

    /**
     * Set through setToken and sent as the token parameter of the config request; empty until
     * then.
     */
    private static String token = "";
    private static String advertisingId = "";
    /**
     * Empty means not loaded yet, and getUserId then reads it from preferences.
     */
    private static String userId = "";

    /**
     * Number of retries already scheduled for the current config attempt. It picks the delay in
     * retryDelayMillis, and notifyConfigResult resets it to 0 so a later loadConfig starts again
     * from the first delay.
     */
    private static int retryCount = 0;

    /**
     * Live settings read elsewhere. applyConfig replaces recordingSettings' values field by field
     * and loadSettingsFile does the same for the other two; this class never reassigns the objects
     * themselves.
     */
    static RecordingSettings recordingSettings = new RecordingSettings();
    static StoragePaths serverSettings = new StoragePaths();
    static Endpoints endpoints = new Endpoints();

    /**
     * Set in loadSettingsFile's finally block, so the asset is read at most once, even when
     * reading fails.
     */
    private static boolean initialized = false;

    static final String INSIGHT_CONF_URL_PROPERTY = "io.repro.android.insightConfURL";

    /**
     * Nothing in this class modifies these, so their getters return the constructor defaults that
     * serve as fallbacks when a key is missing.
     */
    private static final RecordingSettings defaultRecordingSettings = new RecordingSettings();
    private static final StoragePaths defaultStoragePaths = new StoragePaths();
    private static final Endpoints defaultEndpoints = new Endpoints();


    /**
     * Receives the outcome of loadConfig. canTrack is true only when a config was applied and its
     * trackable flag is set.
     */
    interface ConfigCallback {
        void onConfigFinished(boolean canTrack);
    }

    /**
     * Holding endpoint configure values from configuration file
     */
    static final class Endpoints {

        /**
         * Name of the asset section in use. loadSettingsFile sets it from the package name or from
         * the asset's env key.
         */
        private String environment = "production";
        /**
         * When non-empty, loadConfig reads the asset of this name instead of calling the server.
         */
        private String localConfig = "";
        /**
         * Fallback for when the asset's server section has no insightConfURL; the system property
         * read at the end of loadSettingsFile overrides both.
         */
        private String insightConfUrl = "https://api.vendor.example/v1/insights/config";
        private String surveyConfUrl = "https://api.vendor.example/v1/survey/config";
        private String porterUrl = "https://porter.vendor.example/upload";
        private String inAppMessageUrl = "";
        /**
         * Sessions are written to files only while this is empty; nothing sets it.
         */
        private String streamingUrl = "";

        /**
         * Passed with password to InsightApi.buildAuthorization for the config request. Both are
         * read from the environment section itself, not from its server subsection.
         */
        private String user = "";
        private String password = "";

        /**
         * These come from the asset's flags object. The fallback for inAppArchivable is the
         * literal true, which matches this default.
         */
        private boolean inAppArchivable = true;
        private boolean shouldCrashOnSoftAssertionFailed = false;
        private boolean showVerboseLog = false;

        /**
         * Every accessor locks this instance, so a value written by loadSettingsFile on one thread
         * is visible to readers on other threads.
         */
        synchronized String getEnvironment() {
            return environment;
        }

        synchronized void setEnvironment(String environment) {
            this.environment = environment;
        }

        synchronized void setInAppArchivable(boolean inAppArchivable) {
            this.inAppArchivable = inAppArchivable;
        }

        synchronized String getLocalConfig() {
            return localConfig;
        }

        synchronized void setLocalConfig(String config) {
            this.localConfig = config;
        }

        synchronized void setShouldCrashOnSoftAssertionFailed(boolean shouldCrash) {
            this.shouldCrashOnSoftAssertionFailed = shouldCrash;
        }

        synchronized String getInsightConfUrl() {
            return insightConfUrl;
        }

        synchronized void setInsightConfUrl(String url) {
            this.insightConfUrl = url;
        }
        synchronized void setShowVerboseLog(boolean showVerboseLog){ this.showVerboseLog = showVerboseLog; }

        synchronized String getSurveyConfUrl() {
            return surveyConfUrl;
        }

        synchronized void setSurveyConfUrl(String url) {
            this.surveyConfUrl = url;
        }

        synchronized String getPorterUrl() {
            return porterUrl;
        }

        synchronized void setPorterUrl(String url) {
            this.porterUrl = url;
        }

        synchronized String getInAppMessageUrl() {
            return inAppMessageUrl;
        }

        synchronized void setInAppMessageUrl(String url) {
            this.inAppMessageUrl = url;
        }

        synchronized String getStreamingUrl() {
            return streamingUrl;
        }

        synchronized String getUser() {
            return user;
        }

        synchronized void setUser(String user) {
            this.user = user;
        }

        synchronized String getPassword() {
            return password;
        }

        synchronized void setPassword(String password) {
            this.password = password;
        }

        synchronized boolean isInAppArchivable() {
            return inAppArchivable;
        }

        synchronized boolean isShouldCrashOnSoftAssertionFailed() {
            return shouldCrashOnSoftAssertionFailed;
        }

        synchronized boolean isShowVerboseLog(){
            return showVerboseLog;
        }

    }

    /**
     * Holding api configure values from insight API
     */
    static final class RecordingSettings {

        /**
         * 0 until a config supplies app_id.
         */
        private int appId = 0;
        private boolean trackable = false;
        /**
         * Stored in milliseconds: applyConfig multiplies the seconds sent by the server by 1000.
         */
        private int maxRecordingLength = 0;
        private double screenResolutionRate = 0.0;
        /**
         * applyConfig installs a fresh list each time. The getter returns this list itself, not a
         * copy.
         */
        private ArrayList<String> allowNetworkList = new ArrayList<>();
        private boolean recordable = false;
        private String recordingTrigger = "";
        private boolean scrollRecordable = true;
        private boolean confirmable = false;
        private JSONObject confirmationDialog = new JSONObject();
        /**
         * 30 minutes, i.e. 1,800,000 ms. Nothing in this class changes it.
         */
        private int sessionTimeoutMillis = 30 * 60 * 1000;
        /**
         * Classes resolved from the sensitive_views names. ScreenCapture passes them to its masker
         * on every frame.
         */
        private ArrayList<Class<?>> sensitiveViews = new ArrayList<>();
        private String ipAddress = "";
        private JSONArray inAppMessages = new JSONArray();
        /**
         * Server clock minus device clock in milliseconds, computed by applyConfig.
         */
        private long serverTimeOffset = 0;
        /**
         * These defaults agree with the setter's rule: 60 / 12 gives 5.
         */
        private int frameInterval = 12;
        private int framesPerSecond = 5;

        synchronized int getFrameInterval() {
            return frameInterval;
        }

        synchronized void setScreenResolutionRate(double rate) {
            this.screenResolutionRate = rate;
        }

        /**
         * This is the only writer of both frameInterval and framesPerSecond, so the two stay in
         * step.
         */
        synchronized void setFrameInterval(int frameInterval) {
            this.frameInterval = frameInterval;
            // framesPerSecond is derived by integer division (12 gives 5, 7 gives 8); it is at
            // least 1, as the recorder divides by it, and an interval below 1 counts as 1.
            this.framesPerSecond = Math.max(1, 60 / Math.max(1, frameInterval));
        }

        synchronized void setServerTimeOffset(long serverTimeOffset) {
            this.serverTimeOffset = serverTimeOffset;
        }

        synchronized void setRecordingTrigger(String recordingTrigger) {
            this.recordingTrigger = recordingTrigger;
        }

        /**
         * Stores the caller's list itself; applyConfig passes a new one each time.
         */
        synchronized void setAllowNetworkList(ArrayList<String> allowNetworkList) {
            this.allowNetworkList = allowNetworkList;
        }

        synchronized void setInAppMessages(JSONArray inAppMessages) {
            this.inAppMessages = inAppMessages;
        }

        synchronized void setConfirmationDialog(JSONObject confirmationDialog) {
            this.confirmationDialog = confirmationDialog;
        }

        synchronized void setTrackable(boolean trackable) {
            this.trackable = trackable;
        }

        synchronized int getFramesPerSecond() {
            return framesPerSecond;
        }
        synchronized void setAppId(int appId) {
            this.appId = appId;
        }

        synchronized void setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        synchronized void setSensitiveViews(ArrayList<Class<?>> list) {
            this.sensitiveViews = list;
        }

        synchronized void setRecordable(boolean recordable) {
            this.recordable = recordable;
        }

        synchronized int getAppId() {
            return appId;
        }

        synchronized void setMaxRecordingLength(int length) {
            this.maxRecordingLength = length;
        }

        synchronized void setScrollRecordable(boolean scrollRecordable) {
            this.scrollRecordable = scrollRecordable;
        }

        synchronized void setConfirmable(boolean confirmable) {
            this.confirmable = confirmable;
        }

        synchronized boolean isTrackable() {
            return trackable;
        }

        synchronized int getMaxRecordingLength() {
            return maxRecordingLength;
        }

        synchronized double getScreenResolutionRate() {
            return screenResolutionRate;
        }

        synchronized ArrayList<String> getAllowNetworkList() {
            return allowNetworkList;
        }

        synchronized boolean isRecordable() {
            return recordable;
        }

        synchronized String getRecordingTrigger() {
            return recordingTrigger;
        }

        synchronized boolean isScrollRecordable() {
            return scrollRecordable;
        }

        synchronized boolean isConfirmable() {
            return confirmable;
        }

        synchronized JSONObject getConfirmationDialog() {
            return confirmationDialog;
        }

        synchronized int getSessionTimeout() {
            return sessionTimeoutMillis;
        }

        synchronized ArrayList<Class<?>> getSensitiveViews() {
            return sensitiveViews;
        }

        synchronized String getIpAddress() {
            return ipAddress;
        }

        synchronized JSONArray getInAppMessages() {
            return inAppMessages;
        }

        synchronized long getServerTimeOffset() {
            return serverTimeOffset;
        }
    }

    /**
     * Holding settings for the server which stores data
     */
    static final class StoragePaths {

        /**
         * Read from the asset's aws section under s3BucketMovie, s3BucketSession,
         * s3BucketMovieEvent and s3BucketLog, respectively.
         */
        private String clipSourceName = "repro-clip-source";
        private String dataSourceName = "repro-data-source";
        private String rawClipName = "repro-raw-clip";
        private String sdkLogName =  "repro-sdk-log";
        /**
         * Scheme and host (and port) the files are PUT to, from the settings asset.
         */
        private String storageUrl = "https://s3-ap-northeast-1.amazonaws.com";

        /**
         * Empty until a config response with an aws object supplies them. A response without that
         * object keeps the previous pair.
         */
        private String accessKeyId = "";
        private String secretAccessKey = "";

        synchronized String getClipSourceName() {
            return clipSourceName;
        }

        synchronized void setClipSourceName(String clipSourceName) {
            this.clipSourceName = clipSourceName;
        }

        synchronized String getDataSourceName() {
            return dataSourceName;
        }

        synchronized void setDataSourceName(String dataSourceName) {
            this.dataSourceName = dataSourceName;
        }

        synchronized String getRawClipName() {
            return rawClipName;
        }

        synchronized void setRawClipName(String rawClipName) {
            this.rawClipName = rawClipName;
        }

        synchronized String getSdkLogName() {
            return sdkLogName;
        }

        synchronized void setSdkLogName(String sdkLogName ) {
            this.sdkLogName = sdkLogName;
        }

        synchronized String getStorageUrl() {
            return storageUrl;
        }

        synchronized void setStorageUrl(String storageUrl) {
            this.storageUrl = storageUrl;
        }

        synchronized String getAccessKeyId() {
            return accessKeyId;
        }

        synchronized void setAccessKeyId(String accessKeyId) {
            this.accessKeyId = accessKeyId;
        }

        synchronized String getSecretAccessKey() {
            return secretAccessKey;
        }

        synchronized void setSecretAccessKey(String secretAccessKey) {
            this.secretAccessKey = secretAccessKey;
        }
    }

    static synchronized String getAdvertisingId() {
        return advertisingId;
    }

    static synchronized void setAdvertisingId(String id) {
        advertisingId = id;
    }

    static synchronized String getToken() {
        return token;
    }

    static synchronized void setToken(String newToken) {
        token = newToken;
    }

    /**
     * Loads the ID lazily from the io.repro.user preferences, key id. While nothing is stored, the
     * field stays empty and every call reads preferences again. AppUtils.getApplication() must be
     * non-null here.
     */
    static synchronized String getUserId() {
        if (userId.equals("")) {
            SharedPreferences repUser = AppUtils.getApplication().
                    getSharedPreferences("io.repro.user", Context.MODE_PRIVATE);
            userId = repUser.getString("id", "");
        }
        return userId;
    }

    /**
     * Null or empty IDs are rejected with a warning, and the old ID is kept. The value returned by
     * UserProfile.trimUserId is what gets cached and stored. commit writes synchronously, so the
     * ID is on disk when this method returns.
     */
    static synchronized void setUserId(String id) {
        if (null == id || id.equals("")) {
            Logger.logWarning("User ID cannot be null or empty");
            return;
        }

        id = UserProfile.trimUserId(id);
        Logger.logVerbose("Set user ID: " + id);

        userId = id;

        SharedPreferences repUser = AppUtils.getApplication()
                .getSharedPreferences("io.repro.user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = repUser.edit();
        editor.putString("id", id);
        editor.commit();
    }

    /**
     * Must run before loadConfig, because loadConfig's local-config check and request URL both
     * come from what this method sets. Each missing section becomes an empty object, so every
     * setter falls back to its default instead of failing.
     */
    static void loadSettingsFile() {
        if (initialized) {
            return;
        }
        try {
            JSONObject config = AppUtils.readJsonObject(
                    AppUtils.getApplication().getAssets().open("repro.config.json"));

            // A matching package name picks the environment before the env key is consulted.
            String currentEnv = getEnvironment(AppUtils.getApplication(), config);

            JSONObject flags = config.optJSONObject("flags") != null ?
                    config.optJSONObject("flags") : new JSONObject();
            JSONObject envConfig = config.optJSONObject(currentEnv) != null ?
                    config.optJSONObject(currentEnv) : new JSONObject();

            JSONObject server = envConfig.optJSONObject("server") != null ?
                    envConfig.optJSONObject("server") : new JSONObject();
            JSONObject storage = envConfig.optJSONObject("aws") != null ?
                    envConfig.optJSONObject("aws") : new JSONObject();

            endpoints.setEnvironment(currentEnv);
            endpoints.setInsightConfUrl(server.optString("insightConfURL",
                    defaultEndpoints.getInsightConfUrl()));
            endpoints.setSurveyConfUrl(server.optString("surveyConfURL",
                    defaultEndpoints.getSurveyConfUrl()));
            endpoints.setPorterUrl(server.optString("porterURL",
                    defaultEndpoints.getPorterUrl()));
            endpoints.setInAppMessageUrl(server.optString("inAppMessageURL",
                    defaultEndpoints.getInAppMessageUrl()));
            endpoints.setUser(envConfig.optString("user",
                    defaultEndpoints.getUser()));
            endpoints.setPassword(envConfig.optString("password",
                    defaultEndpoints.getPassword()));
            endpoints.setLocalConfig(flags.optString("localConfig",
                    defaultEndpoints.getLocalConfig()));
            endpoints.setInAppArchivable(flags.optBoolean("inAppArchivable", true));
            endpoints.setShouldCrashOnSoftAssertionFailed(flags.optBoolean("shouldCrashOnSoftAssertionFailed",
                    defaultEndpoints.isShouldCrashOnSoftAssertionFailed()));
            endpoints.setShowVerboseLog(flags.optBoolean("showVerboseLog",
                    defaultEndpoints.isShowVerboseLog()));
            serverSettings.setClipSourceName(storage.optString("s3BucketMovie",
                    defaultStoragePaths.getClipSourceName()));
            serverSettings.setDataSourceName(storage.optString("s3BucketSession",
                    defaultStoragePaths.getDataSourceName()));
            serverSettings.setRawClipName(storage.optString("s3BucketMovieEvent",
                    defaultStoragePaths.getRawClipName()));
            serverSettings.setSdkLogName(storage.optString("s3BucketLog",
                    defaultStoragePaths.getSdkLogName()));
            serverSettings.setStorageUrl(storage.optString("s3URL",
                    defaultStoragePaths.getStorageUrl()));
        } catch (Exception e) {
            // fail silently: a missing asset, or one that is no JSON object, keeps the defaults
        } finally {
            // Marked even on failure, so later calls return at once. This also means the system
            // property below is applied only on the first call.
            initialized = true;
        }
        // The system property points the config request elsewhere (e.g. another port of this
        // machine) without a change of the asset.
        String confUrl = System.getProperty(INSIGHT_CONF_URL_PROPERTY);
        if (confUrl != null) {
            endpoints.setInsightConfUrl(confUrl);
        }
    }

    /**
     * True when the package manager records an installer package; a null or empty installer name
     * gives false.
     */
    static boolean isInstalledFromStore() {
        if (AppUtils.getApplication() == null) {
            Assertions.reportError("Utils.getApplication() should not be null");
            return false;
        }
        PackageManager packageManager = AppUtils.getApplication().getPackageManager();
        String installerName = packageManager.
                getInstallerPackageName(AppUtils.getApplication().getApplicationInfo().packageName);
        return (installerName != null) && !installerName.isEmpty();
    }

    /**
     * The package-name checks are substring matches, tried in the order production, staging,
     * development. Otherwise the asset's env key is used, and failing that, production.
     */
    private static String getEnvironment(Context context, JSONObject config) {
        String packageName = context.getPackageName();

        if (packageName.contains("io.repro.android.dev.production")) {
            return "production";
        }

        if (packageName.contains("io.repro.android.dev.staging")) {
            return "staging";
        }

        if (packageName.contains("io.repro.android.dev.development")) {
            return "development";
        }

        return config.optString("env", defaultEndpoints.getEnvironment());
    }

    /**
     * Delay before the retry that follows retryCount earlier ones: 0 gives 3 s, 1 gives 10 s, 2
     * gives 30 s, anything higher 60 s. With the limit of three in retryLoadConfig, a config that
     * keeps failing is tried four times over about 43 s.
     */
    private static long retryDelayMillis(int retryCount) {
        switch (retryCount) {
            case 0: {
                return 3L * 1000L;
            }
            case 1: {
                return 10L * 1000L;
            }
            case 2: {
                return 30L * 1000L;
            }
            default: {
                return 60L * 1000L;
            }
        }
    }

    /**
     * The local-config path runs and reports on the caller's thread. The network path returns at
     * once and reports later from the request callbacks.
     */
    static void loadConfig(final ConfigCallback callback) {
        Logger.logDebug("Start configuration (retry: " + retryCount + ")");

        // A local asset replaces the request and is never retried: any read, parse or apply
        // problem reports false.
        if (! endpoints.getLocalConfig().isEmpty()) {
            try {
                JSONObject config = AppUtils.readJsonObject(AppUtils.getApplication()
                        .getAssets().open(endpoints.getLocalConfig()));
                if (config != null) {
                    Logger.logInfo("Config: " + config.toString(4));
                }
                notifyConfigResult(callback, applyConfig(config) && recordingSettings.isTrackable());
            }  catch (Exception e) {
                Logger.logError(e.getLocalizedMessage());
                notifyConfigResult(callback, false);
            }
            return;
        }

        TaskExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // This counts as a first launch only when AppUtils reports both a first launch and
                // a recent install.
                boolean isFirstLaunch = AppUtils.isFirstLaunch() && AppUtils.isRecentlyInstalled();

                // The double-brace HashMap seeds the JSONObject. getUserId may read preferences
                // here, on the task's thread.
                JSONObject params = new JSONObject(new HashMap<String,Object>(){
                    {
                        put("token", getToken());
                        put("os", "android");
                        put("sdk_version", SdkInfo.SDK_VERSION);
                        put("idfv", DeviceId.getDeviceId());
                        put("device", deviceInfo);
                        put("os_version", osVersion);
                        put("locale", getLocale());
                        put("user_annotation", getUserId());
                        put("is_first_launch", isFirstLaunch);
                    }});
                try {
                    Logger.logInfo("Parameters: " + params.toString(4));
                } catch (JSONException e) {
                    Logger.logError("Invalid parameters");
                    return;
                }
                // The credentials come from the asset through loadSettingsFile.
                InsightApi.postRequest(endpoints.getInsightConfUrl(),
                        InsightApi.buildAuthorization(endpoints.getUser(), endpoints.getPassword()),
                        params,  new InsightApi.Callback() {

                            // Matches only an exception whose class is exactly IOException, not a
                            // subclass. That case is treated as a rejected token and is not
                            // retried.
                            private boolean isUnauthorized(Throwable e) {
                                return e != null && e.getClass() == IOException.class;
                            }

                            @Override
                            public void onFailure(int statusCode, InputStream errorStream, Throwable e) {
                                if (isUnauthorized(e)) {
                                    Logger.logError("Config failed: Unauthorized token (" + e.getLocalizedMessage() + ")");

                                } else if (e != null) {
                                    Logger.logErrorWithError("Config failed: " + e.getLocalizedMessage(), e);

                                } else {
                                    Logger.logError("Config failed: status: " + statusCode
                                            + ", data: " + AppUtils.readStream(errorStream));
                                }
                                // Retries only when the server sent no error body and the token
                                // was not rejected. An error response that has a body ends the
                                // attempt with false.
                                if (errorStream == null && ! isUnauthorized(e)) {
                                    retryLoadConfig(callback);
                                } else {
                                    notifyConfigResult(callback, false);
                                }
                            }

                            @Override
                            public void onSuccess(InputStream dataStream) {
                                try {
                                    JSONObject json = new JSONObject(AppUtils.readStream(dataStream));
                                    Logger.logInfo("Config response received.");

                                    // A body that parses but lacks an insight object is retried in
                                    // the same way as a transport failure.
                                    if (applyConfig(json)) {
                                        notifyConfigResult(callback, recordingSettings.isTrackable());
                                    } else {
                                        retryLoadConfig(callback);
                                    }
                                } catch (JSONException e) {
                                    Logger.logErrorWithError("Config: couldn't parse response as json", e);
                                    retryLoadConfig(callback);
                                }
                            }
        });
            }
        });
    }

    /**
     * Returns false without touching recordingSettings when the insight object is missing or a
     * list entry can't be read. Logger receives the raw json first, even when the config is then
     * rejected.
     */
    private static boolean applyConfig(JSONObject json) {
        Logger.setConfig(json);

        try {
            JSONObject insight = json.optJSONObject("insight");
            if (insight == null) {
                Assertions.reportError("Invalid configuration: insight is empty");
                return false;
            }

            ArrayList<String> allowNetworkList = new ArrayList<String>();
            JSONArray allowNetworks = insight.optJSONArray("allow_network_list");
            if (allowNetworks != null) {
                for (int i = 0; i < allowNetworks.length(); i++) {
                    allowNetworkList.add(allowNetworks.getString(i));
                }
            }

            ArrayList<Class<?>> sensitiveViews = new ArrayList<>();
            JSONArray views = insight.optJSONArray("sensitive_views");
            if (views != null) {
                for (int i = 0; i < views.length(); i++) {
                    String className = views.getString(i);
                    try {
                        // An unknown class name is logged and dropped, so one bad entry does not
                        // reject the whole config.
                        sensitiveViews.add(Class.forName(className));
                    }catch (Exception e){
                        Logger.logWarning("No such class: " + className);
                    }
                }
            }

            recordingSettings.setAppId(insight.optInt("app_id",
                    defaultRecordingSettings.getAppId()));
            recordingSettings.setTrackable(insight.optBoolean("trackable",
                    defaultRecordingSettings.isTrackable()));
            // The server sends seconds: 60 becomes 60000 ms.
            recordingSettings.setMaxRecordingLength(insight.optInt("max_recording_length",
                    defaultRecordingSettings.getMaxRecordingLength()) * 1000);
            recordingSettings.setScreenResolutionRate(insight.optDouble("screen_resolution_rate",
                    defaultRecordingSettings.getScreenResolutionRate()));
            recordingSettings.setAllowNetworkList(allowNetworkList);
            recordingSettings.setRecordable(insight.optBoolean("recordable",
                    defaultRecordingSettings.isRecordable()));
            recordingSettings.setRecordingTrigger(insight.optString("recording_trigger",
                    defaultRecordingSettings.getRecordingTrigger()));
            recordingSettings.setScrollRecordable(insight.optBoolean("scroll_recordable",
                    defaultRecordingSettings.isScrollRecordable()));
            recordingSettings.setConfirmable(insight.optBoolean("confirmable",
                    defaultRecordingSettings.isConfirmable()));
            recordingSettings.setConfirmationDialog(insight.optJSONObject("confirmation_dialog") != null ?
                    insight.optJSONObject("confirmation_dialog") : defaultRecordingSettings.getConfirmationDialog());
            recordingSettings.setSensitiveViews(sensitiveViews);
            recordingSettings.setIpAddress(insight.optString("ip_address",
                    defaultRecordingSettings.getIpAddress()));
            // In-app messages sit at the top level of the response, not under insight. When they
            // are absent, an empty array replaces the old messages.
            recordingSettings.setInAppMessages(json.optJSONArray("in_app_messages") != null ?
                    json.optJSONArray("in_app_messages") : new JSONArray());
            recordingSettings.setFrameInterval(insight.optInt("frame_interval",
                    defaultRecordingSettings.getFrameInterval()));
            // The offset is server seconds times 1000 minus local milliseconds. For example,
            // responded_at 1000 while the local clock reads 995500 ms gives +4500 ms. Without
            // responded_at, the fallback is local seconds, so the offset lands roughly between
            // -999 and 0.
            recordingSettings.setServerTimeOffset(json.optLong("responded_at",
                    System.currentTimeMillis() / 1000L) * 1000L - System.currentTimeMillis());

            // The storage keys change only when the response has an aws object.
            JSONObject awsJson = json.optJSONObject("aws");
            if (awsJson != null) {
                serverSettings.setAccessKeyId(awsJson.optString("access_key_id",
                        defaultStoragePaths.getAccessKeyId()));
                serverSettings.setSecretAccessKey(awsJson.optString("secret_access_key",
                        defaultStoragePaths.getSecretAccessKey()));
            }

            return true;
        } catch (Exception e) {
            Assertions.reportErrorWithCause("Invalid configuration", e);
            return false;
        }
    }

    /**
     * True for any non-empty trigger string; the default trigger is empty.
     */
    static synchronized boolean hasRecordingTrigger(){
        String trigger = recordingSettings.getRecordingTrigger();
        return (trigger != null && trigger.length() > 0);
    }

    /**
     * The delay is chosen before retryCount is incremented, so the first retry uses
     * retryDelayMillis(0). After three scheduled retries, the next failure reports false.
     */
    private static void retryLoadConfig(final ConfigCallback listener) {
        if (retryCount < 3) {
            TaskExecutor.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadConfig(listener);
                }
            }, retryDelayMillis(retryCount));
            retryCount++;
        } else {
            Logger.logError("Failed to retry configuration 3 times");
            notifyConfigResult(listener, false);
        }
    }

    /**
     * Resetting the counter after the callback lets a later loadConfig start again with the
     * shortest delay and a full three retries.
     */
    private static void notifyConfigResult(final ConfigCallback callback,
                                           final boolean canTrack) {
        callback.onConfigFinished(canTrack);
        retryCount = 0;
    }

    /**
     * Returns the Locale.toString form, such as en_US, or empty when no application is available.
     */
    static String getLocale() {
        if (AppUtils.getApplication() == null) {
            Assertions.reportError("Utils.getApplication() should not be null");
            return "";
        }
        return AppUtils.getApplication().getResources().getConfiguration().locale.toString();
    }

    /**
     * Returns versionName from the package manager, or empty when the application or the package
     * can't be found.
     */
    static String getAppVersion() {
        if (AppUtils.getApplication() == null) {
            Assertions.reportError("Utils.getApplication() should not be null");
        } else {
            try {
                return AppUtils.getApplication().getPackageManager().getPackageInfo(
                        AppUtils.getApplication().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Assertions.reportError("versionName was not found");
            }
        }
        return "";
    }

    /**
     * A null ID is stored as empty. apply writes asynchronously, unlike the commit in setUserId;
     * the getter reads the same preferences file and key.
     */
    static synchronized void setPushRegistrationId(String registrationId) {
        Context context = AppUtils.getApplication();
        if (context == null) {
            Assertions.reportError("Failed to set push registration ID: can't get context.");
            return;
        }

        if (registrationId == null) {
            registrationId = "";
        }
        Logger.logDebug("Push Registration ID: " + registrationId);

        SharedPreferences pref = context.getSharedPreferences("io.repro.registration_id", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("id", registrationId);
        editor.apply();
    }

    /**
     * Returns empty when nothing was stored or no context is available.
     */
    static synchronized String getPushRegistrationId() {
        Context context = AppUtils.getApplication();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("io.repro.registration_id", Context.MODE_PRIVATE);
            return pref.getString("id", "");
        } else {
            Assertions.reportError("Failed to get push registration ID: can't get context.");
            return "";
        }
    }
}
