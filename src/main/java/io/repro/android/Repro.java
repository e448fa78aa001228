package io.repro.android;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.webkit.WebView;

import io.repro.android.tracking.AddPaymentInfoProperties;
import io.repro.android.tracking.AddToCartProperties;
import io.repro.android.tracking.AddToWishlistProperties;
import io.repro.android.tracking.CompleteRegistrationProperties;
import io.repro.android.tracking.DoubleProperty;
import io.repro.android.tracking.InitiateCheckoutProperties;
import io.repro.android.tracking.LeadProperties;
import io.repro.android.tracking.PurchaseProperties;
import io.repro.android.tracking.SearchProperties;
import io.repro.android.tracking.ShareProperties;
import io.repro.android.tracking.StringProperty;
import io.repro.android.tracking.ViewContentProperties;
import io.repro.android.user.UserProfileGender;

import java.util.Map;

/**
 * The SDK's entry point for the app: setup once from Application.onCreate, then events, user
 * profile and recording control.
 */
public final class Repro {

    /**
     * The application the lifecycle tracker follows; a new Application (a new process, or a test's)
     * gets one of its own.
     */
    private static Application trackedApplication;

    private Repro() {
    }

    /**
     * Reads the settings asset repro.config.json, takes the app's token, installs the crash
     * reporter and starts following the activities: the first one to resume starts a session (after
     * the config request), and the app going to the background ends and saves it.
     */
    public static void setup(Application application, String token) {
        AppUtils.setApplication(application);
        AppUtils.initBaseDir();
        AppUtils.initSessionDir();
        AppUtils.initCrashReportDir();
        ReproConfig.loadSettingsFile();
        ReproConfig.setToken(token);
        CrashReporter.install();
        DeviceInfo.getInstance().register();
        if (trackedApplication != application) {
            application.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
            ActivityLifecycleTracker.isRegistered = true;
            trackedApplication = application;
        }
        boolean debuggable = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Logger.setLogLevel(debuggable ? Log.DEBUG : Log.INFO);
    }

    public static void track(String name) {
        EventTracker.trackCustomEvent(name);
    }

    public static void track(String name, Map<String, Object> properties) {
        EventTracker.trackCustomEventWithMap(name, properties);
    }

    public static void trackViewContent(String contentId, ViewContentProperties properties) {
        EventTracker.trackViewContent(new StringProperty(contentId), properties);
    }

    public static void trackSearch(SearchProperties properties) {
        EventTracker.trackSearch(properties);
    }

    public static void trackAddToCart(String contentId, AddToCartProperties properties) {
        EventTracker.trackAddToCart(new StringProperty(contentId), properties);
    }

    public static void trackAddToWishlist(AddToWishlistProperties properties) {
        EventTracker.trackAddToWishlist(properties);
    }

    public static void trackInitiateCheckout(InitiateCheckoutProperties properties) {
        EventTracker.trackInitiateCheckout(properties);
    }

    public static void trackAddPaymentInfo(AddPaymentInfoProperties properties) {
        EventTracker.trackAddPaymentInfo(properties);
    }

    public static void trackPurchase(String contentId, double value, String currency, PurchaseProperties properties) {
        EventTracker.trackPurchase(new StringProperty(contentId), new DoubleProperty(value),
                new StringProperty(currency), properties);
    }

    public static void trackShare(ShareProperties properties) {
        EventTracker.trackShare(properties);
    }

    public static void trackLead(LeadProperties properties) {
        EventTracker.trackLead(properties);
    }

    public static void trackCompleteRegistration(CompleteRegistrationProperties properties) {
        EventTracker.trackCompleteRegistration(properties);
    }

    /**
     * Asks for recording; the first time, and when the config asks for it, the user confirms.
     */
    public static void startRecording() {
        Session.requestRecordingStart();
    }

    public static void stopRecording() {
        Session.onRecordingDeactivated();
    }

    /**
     * The profile of an anonymous user so far becomes the new user's.
     */
    public static void setUserID(String userId) {
        ReproConfig.setUserId(userId);
        Session.setUserProfile(new UserProfile(ReproConfig.getUserId(), Session.getUserProfile()));
    }

    public static String getUserID() {
        return ReproConfig.getUserId();
    }

    public static void setUserGender(UserProfileGender gender) {
        Session.getUserProfile().setGender(gender);
    }

    public static void setUserEmailAddress(String emailAddress) {
        Session.getUserProfile().setEmailAddress(emailAddress);
    }

    public static void setStringUserProfile(String key, String value) {
        Session.getUserProfile().setString(key, value);
    }

    public static void setPushRegistrationID(String registrationId) {
        ReproConfig.setPushRegistrationId(registrationId);
    }

    /**
     * The web view's pages can then track events, mask elements and switch recording through
     * repro:// links, handled ahead of its WebViewClient (which gets every other call); its zoom
     * places the masks.
     */
    public static void startWebViewTracking(WebView webView) {
        webView.setWebViewClient(new WebViewTracker(webView.getWebViewClient()));
    }

    /**
     * Shows the in-app message for the app's start, if the config has one; only during a session.
     */
    public static void showInAppMessage(Activity activity) {
        ActivityHooks.showInAppMessage(activity, "");
    }
}
