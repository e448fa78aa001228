/*
 * Wraps another WebViewClient and forwards every callback to it, or to the default WebViewClient
 * behaviour when no delegate is given. URLs with the "repro" scheme are intercepted and never
 * loaded: the host chooses a command and the "data" query parameter carries JSON for it. These
 * commands track events, mask or unmask page regions in recordings, or turn session recording off
 * and on. Masks created for a page are moved to a pending list when the next page starts. They are
 * then removed 200 ms after that page reports it has finished. The latest WebView scale is kept in
 * a static field for other code to read.
 */
package io.repro.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.repro.android.recording.ClipWriter;
import io.repro.android.recording.MaskedElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static io.repro.android.tracking.WebViewStandardEventPropertiesConverter.convertToAddPaymentInfoProperties;
import static io.repro.android.tracking.WebViewStandardEventPropertiesConverter.convertToAddToCartProperties;
import static io.repro.android.tracking.WebViewStandardEventPropertiesConverter.convertToAddToWishlistProperties;
import static io.repro.android.tracking.WebViewStandardEventPropertiesConverter.convertToCompleteRegistrationProperties;
import static io.repro.android.tracking.WebViewStandardEventPropertiesConverter.convertToInitiateCheckoutProperties;
import static io.repro.android.tracking.WebViewStandardEventPropertiesConverter.convertToLeadProperties;
import static io.repro.android.tracking.WebViewStandardEventPropertiesConverter.convertToPurchaseProperties;
import static io.repro.android.tracking.WebViewStandardEventPropertiesConverter.convertToSearchProperties;
import static io.repro.android.tracking.WebViewStandardEventPropertiesConverter.convertToShareProperties;
import static io.repro.android.tracking.WebViewStandardEventPropertiesConverter.convertToViewContentProperties;
import static io.repro.android.tracking.WebViewStandardEventPropertiesConverter.getDoubleProperty;
import static io.repro.android.tracking.WebViewStandardEventPropertiesConverter.getStringProperty;

final class WebViewTracker extends WebViewClient {
    /**
     * Only URLs whose scheme equals this string are handled as commands. The comparison uses
     * equals, so it is case-sensitive.
     */
    private static String schemeName = "repro";

    /**
     * May be null; each override then calls the WebViewClient superclass implementation instead.
     */
    private final WebViewClient delegate;
    /**
     * The scale value is static, so every tracker instance shares it and the last onScaleChanged
     * from any WebView wins. The lock makes reads from other threads see the latest write.
     */
    private static final Object scaleLock = new Object();
    /**
     * Starts at 1 and changes only when some tracker receives onScaleChanged.
     */
    private static float scale = 1;

    WebViewTracker(WebViewClient delegate) {
        this.delegate = delegate;
    }

    /**
     * Package-visible read of the shared scale, taken under scaleLock.
     */
    static float getScale() {
        synchronized (scaleLock) {
            return scale;
        }
    }
    private static void setScale(float v) {
        synchronized (scaleLock) {
            scale = v;
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (delegate == null) {
            super.doUpdateVisitedHistory(view, url, isReload);
        } else {
            delegate.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if (delegate == null) {
            super.onFormResubmission(view, dontResend, resend);
        } else {
            delegate.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (delegate == null) {
            super.onLoadResource(view, url);
        } else {
            delegate.onLoadResource(view, url);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (delegate == null) {
            super.onPageCommitVisible(view, url);
        } else {
            delegate.onPageCommitVisible(view, url);
        }
    }

    /**
     * Holds the timer from the most recent onPageFinished on this instance, so a later finish can
     * cancel a removal that has not run yet.
     */
    private Timer pageFinishedTaskTimer = null;
    @Override
    public void onPageFinished(WebView view, String url) {
        // Cancelling drops the earlier timer's task if it has not fired. For example, a finish at
        // 0 ms and another at 150 ms lead to a single removal at about 350 ms.
        if (pageFinishedTaskTimer != null) {
            pageFinishedTaskTimer.cancel();
        }
        // If creating or scheduling the timer throws InternalError, the error is swallowed and the
        // delegate is still notified. The pending masks then stay queued until a later finish
        // schedules their removal.
        try {
            // Each call creates a new Timer with its own background thread. removePendingMasks
            // therefore runs off the UI thread, which is why the mask lists are guarded by
            // masksLock.
            final Timer timer = new Timer("io.repro.android.WebViewTracker#onPageFinished");
            pageFinishedTaskTimer = timer;
            // The 200 ms delay keeps the previous page's masks applied for a short time after the
            // new page reports it has finished.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    removePendingMasks();
                    // The timer's thread ends once its one task has run.
                    timer.cancel();
                }
            }, 200L);
        } catch (InternalError e) {

        }
        // The delegate is notified after the removal is scheduled, whether or not scheduling
        // succeeded.
        if (delegate == null) {
            super.onPageFinished(view, url);
        } else {
            delegate.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Masks move to pending only when nothing is still waiting for removal. If a start comes
        // before the previous removal has run, the current masks stay in masks and are not moved
        // this time. moveMasksToPending locks masksLock again, which works because Java monitors
        // are reentrant.
        synchronized (masksLock) {
            if (pendingMasks.size() <= 0) {
                moveMasksToPending();
            }
        }
        if (delegate == null) {
            super.onPageStarted(view, url, favicon);
        } else {
            delegate.onPageStarted(view, url, favicon);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedClientCertRequest(
        WebView view, ClientCertRequest request) {
        if (delegate == null) {
            super.onReceivedClientCertRequest(view, request);
        } else {
            delegate.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        if (delegate == null) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            delegate.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
                                WebResourceError error) {
        if (delegate == null) {
            super.onReceivedError(view, request, error);
        } else {
            delegate.onReceivedError(view, request, error);
        }
    }


    @Override
    public void onReceivedHttpAuthRequest(WebView view,
                                          HttpAuthHandler handler, String host, String realm) {
        if (delegate == null) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedHttpError(
        WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (delegate == null) {
            super.onReceivedHttpError(view, request, errorResponse);
        } else {
            delegate.onReceivedHttpError(view, request, errorResponse);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedLoginRequest(WebView view, String realm,
                                       String account, String args) {
        if (delegate == null) {
            super.onReceivedLoginRequest(view, realm, account, args);
        } else {
            delegate.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                   SslError error) {
        if (delegate == null) {
            super.onReceivedSslError(view, handler, error);
        } else {
            delegate.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        // The scale is recorded before the delegate is called, so it is updated even if the
        // delegate throws.
        setScale(newScale);
        if (delegate == null) {
            super.onScaleChanged(view, oldScale, newScale);
        } else {
            delegate.onScaleChanged(view, oldScale, newScale);
        }
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg,
                                   Message continueMsg) {
        if (delegate == null) {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        } else {
            delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (delegate == null) {
            super.onUnhandledKeyEvent(view, event);
        } else {
            delegate.onUnhandledKeyEvent(view, event);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
                                                      WebResourceRequest request) {
        if (delegate == null) {
            return super.shouldInterceptRequest(view, request);
        } else {
            return delegate.shouldInterceptRequest(view, request);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (delegate == null) {
            return super.shouldInterceptRequest(view, url);
        } else {
            return delegate.shouldInterceptRequest(view, url);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (delegate == null) {
            return super.shouldOverrideKeyEvent(view, event);
        } else {
            return delegate.shouldOverrideKeyEvent(view, event);
        }
    }

    /**
     * This overload is called on API 24 and later. A "repro" URL is consumed here and never
     * reaches the delegate; returning true tells the WebView not to load it.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (handleSchemeUrl(view, request.getUrl())) return true;

        if (delegate == null) {
            return super.shouldOverrideUrlLoading(view, request);
        } else {
            return delegate.shouldOverrideUrlLoading(view, request);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The String overload is used by older platform versions. It parses the URL so both
        // overloads share the same command handling.
        if (handleSchemeUrl(view, Uri.parse(url))) return true;

        if (delegate == null) {
            return super.shouldOverrideUrlLoading(view, url);
        } else {
            return delegate.shouldOverrideUrlLoading(view, url);
        }
    }

    /*
    Mask and replay
     */

    private final List<MaskedElement> masks = new ArrayList<>();
    /**
     * Holds the masks of the previous page until the timer in onPageFinished removes them from
     * ClipWriter.
     */
    private final List<MaskedElement> pendingMasks = new ArrayList<>();
    /**
     * Guards both lists. The UI-thread callbacks and the timer thread both change them.
     */
    private final Object masksLock = new Object();

    /**
     * Replaces the pending list with the current masks and empties the current list. Anything
     * already pending is dropped without ClipWriter.removeMask; onPageStarted, the caller here,
     * calls this only when pending is empty.
     */
    private void moveMasksToPending() {
        synchronized (masksLock) {
            pendingMasks.clear();
            pendingMasks.addAll(masks);
            masks.clear();
        }
    }

    /**
     * Removes each pending mask from ClipWriter, then clears the list while still holding
     * masksLock.
     */
    private void removePendingMasks() {
        synchronized (masksLock) {
            for (MaskedElement clip : pendingMasks) {
                ClipWriter.removeMask(clip);
            }
            pendingMasks.clear();
        }
    }

    /**
     * Each array element must have key, x, y, w, h, ww, wh, fixed and fit. A missing or mistyped
     * field throws JSONException, which ends the loop silently. Masks already created from earlier
     * elements are kept.
     */
    private void maskElements(final WebView webView, JSONArray data) {
        try {
            for (int i = 0; i < data.length(); i++) {
                final JSONObject elem = data.getJSONObject(i);
                final String key = elem.getString("key");
                int x = elem.getInt("x");
                int y = elem.getInt("y");
                int w = elem.getInt("w");
                int h = elem.getInt("h");
                int windowWidth = elem.getInt("ww");
                int windowHeight = elem.getInt("wh");
                boolean isFixed = elem.getBoolean("fixed");
                boolean isFit = elem.getBoolean("fit");

                // The rectangle is built from an origin and a size. For example, x=10, y=20,
                // w=100, h=50 gives Rect(10, 20, 110, 70).
                final Rect r = new Rect(x, y, x + w, y + h);
                final MaskedElement clip = ClipWriter.createMask(key, webView, r, isFixed);
                // When createMask returns null, nothing is stored, but the line below still logs
                // the mask request.
                if (clip != null) {
                    synchronized (masksLock) {
                        masks.add(clip);
                    }
                }
                Logger.logDebug("WebView: mask " + key + " with " + r.toString());
            }
        } catch (JSONException ignored) {
        }
    }
    /**
     * Unmasking takes the clip off the frames and from the current list; a clip already moved to
     * pending stays queued for removal.
     */
    private void unmaskElement(final JSONObject data) {
        // Needs a "key" field. If ClipWriter has no mask for that key, the method only logs.
        try {
            final String key = data.getString("key");
            final MaskedElement clip = ClipWriter.findMask(key);
            if (clip != null) {
                synchronized (masksLock) {
                    masks.remove(clip);
                }
                // Removal from ClipWriter happens outside masksLock, after the clip has left the
                // current list.
                ClipWriter.removeMask(clip);
            }
            Logger.logDebug("WebView: unmask " + key);
        } catch (JSONException ignored) {
        }
    }

    /**
     * The "disableRecording" command ends the recording on the SessionRecorder singleton.
     */
    private void disableRecording() {
        SessionRecorder.getInstance().finishRecording();
    }
    /**
     * The "enableRecording" command turns recording back on through the same singleton.
     */
    private void enableRecording() {
        SessionRecorder.getInstance().activateRecording();
    }

    /*
    Track custom events
     */

    private void trackEvent(JSONObject data) {
        // "name" is required. "properties" is optional: optJSONObject returns null when it is
        // missing or is not an object, and that null is passed on to the tracker.
        try {
            final String name = data.getString("name");
            final JSONObject properties = data.optJSONObject("properties");
            EventTracker.trackCustomEventWithJson(name, properties);
            Logger.logDebug("WebView: track " + name + " with " + properties);
        } catch (JSONException ignored) {
        }
    }

    /*
    Standard Events
     */

    private boolean handleSchemeUrl(WebView view, Uri url) {
        // Returns false for any other scheme, so the caller forwards the URL to the delegate. For
        // the matching scheme the result is true even when the host is unknown or handling fails.
        String scheme = url.getScheme();
        if (scheme == null || !schemeName.equals(scheme)) return false;

        try {
            int type;
            // A URI with no host gives null here. A switch on a null String throws
            // NullPointerException, which is caught by the generic handler below and logged.
            String host = url.getHost();
            switch (host) {
                case "track":                       type = 0; break;
                case "trackViewContent":            type = 1; break;
                case "trackSearch":                 type = 2; break;
                case "trackAddToCart":              type = 3; break;
                case "trackAddToWishlist":          type = 4; break;
                case "trackInitiateCheckout":       type = 5; break;
                case "trackAddPaymentInfo":         type = 6; break;
                case "trackPurchase":               type = 7; break;
                case "trackShare":                  type = 8; break;
                case "trackLead":                   type = 9; break;
                case "trackCompleteRegistration":   type = 10; break;
                case "mask":                        type = 11; break;
                case "unmask":                      type = 12; break;
                case "disableRecording":            type = 13; break;
                case "enableRecording":             type = 14; break;
                default:                            type = -1; break;
            }

            // An unknown host maps to -1, which matches no case, so the URL is consumed without
            // any action.
            switch (type) {
                case 0: { // track
                    // The "data" query parameter is decoded by Uri and parsed as JSON. Malformed
                    // JSON raises JSONException, which is handled by reportError below.
                    trackEvent(new JSONObject(url.getQueryParameter("data")));
                    break;
                }
                case 1: { // trackViewContent
                    JSONObject data = new JSONObject(url.getQueryParameter("data"));
                    // data.get throws JSONException when "properties" is missing. The standard
                    // events therefore require it, while the plain "track" command does not.
                    EventTracker.trackViewContent(getStringProperty(data, "contentId"),
                        convertToViewContentProperties(data.get("properties")));
                    break;
                }
                case 2: { // trackSearch
                    JSONObject data = new JSONObject(url.getQueryParameter("data"));
                    EventTracker.trackSearch(convertToSearchProperties(data.get("properties")));
                    break;
                }
                case 3: { // trackAddToCart
                    JSONObject data = new JSONObject(url.getQueryParameter("data"));
                    EventTracker.trackAddToCart(getStringProperty(data, "contentId"),
                        convertToAddToCartProperties(data.get("properties")));
                    break;
                }
                case 4: { // trackAddToWishlist
                    JSONObject data = new JSONObject(url.getQueryParameter("data"));
                    EventTracker.trackAddToWishlist(convertToAddToWishlistProperties(data.get("properties")));
                    break;
                }
                case 5: { // trackInitiateCheckout
                    JSONObject data = new JSONObject(url.getQueryParameter("data"));
                    EventTracker.trackInitiateCheckout(convertToInitiateCheckoutProperties(data.get("properties")));
                    break;
                }
                case 6: { // trackAddPaymentInfo
                    JSONObject data = new JSONObject(url.getQueryParameter("data"));
                    EventTracker.trackAddPaymentInfo(convertToAddPaymentInfoProperties(data.get("properties")));
                    break;
                }
                case 7: { // trackPurchase
                    JSONObject data = new JSONObject(url.getQueryParameter("data"));
                    // A purchase takes "value" and "currency" from inside properties and also
                    // passes the whole properties value to the converter.
                    EventTracker.trackPurchase(getStringProperty(data, "contentId"),
                        getDoubleProperty(data.get("properties"), "value"),
                        getStringProperty(data.get("properties"), "currency"),
                        convertToPurchaseProperties(data.get("properties"))
                     );
                    break;
                }
                case 8: { // trackShare
                    JSONObject data = new JSONObject(url.getQueryParameter("data"));
                    EventTracker.trackShare(convertToShareProperties(data.get("properties")));
                    break;
                }
                case 9: { // trackLead
                    JSONObject data = new JSONObject(url.getQueryParameter("data"));
                    EventTracker.trackLead(convertToLeadProperties(data.get("properties")));
                    break;
                }
                case 10: { // trackCompleteRegistration
                    JSONObject data = new JSONObject(url.getQueryParameter("data"));
                    EventTracker.trackCompleteRegistration(convertToCompleteRegistrationProperties(data.get("properties")));
                    break;
                }
                case 11: { // mask
                    // The mask command expects a JSON array of elements. Unmask, below, takes a
                    // single object.
                    JSONArray data = new JSONArray(url.getQueryParameter("data"));
                    maskElements(view, data);
                    break;
                }
                case 12: { // unmask
                    JSONObject data = new JSONObject(url.getQueryParameter("data"));
                    unmaskElement(data);
                    break;
                }
                case 13: { // disableRecording
                    disableRecording();
                    break;
                }
                case 14: { // enableRecording
                    enableRecording();
                    break;
                }
            }
        } catch (JSONException e) {
            // reportError logs the message. When the soft-assertion crash setting is on, it throws
            // AssertionError out of this method, and the return below is never reached.
            Assertions.reportError(e.getLocalizedMessage());
        } catch (Exception e) { // failed to track or mask
            // Any other failure, including one from the trackers or ClipWriter, is only logged as
            // a warning, and the URL is still reported as handled.
            Logger.logWarning("Didn't track standard event: " + e.getMessage());
        }

        return true;
    }


}
