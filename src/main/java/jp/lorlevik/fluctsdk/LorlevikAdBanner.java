/*
 * Shows ads in a RelativeLayout by loading ad HTML into two stacked WebViews and rotating between
 * them on a timer. Attaching to a window starts a worker HandlerThread and a main-looper handler,
 * sizes and builds the two WebViews, looks up a cached ad response (fetching one on the worker
 * when none exists) and loads it into the foreground view. A delayed task on the worker then loads
 * the next content into the background view, either at rotation time or earlier as a preload,
 * slides the two views with translate animations or simply swaps them, and reschedules itself.
 * Detaching cancels animations, drops queued messages, stops the thread and destroys the views.
 * App callbacks are delivered through posts to the main handler.
 */
package jp.lorlevik.fluctsdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LorlevikAdBanner extends RelativeLayout {

    private final static String TAG = "LorlevikAdBanner";

    /**
     * These sizes are in dp; Settings turns them into pixels with the display density.
     */
    public static final int BANNER_WIDTH = 320;
    public static final int BANNER_HEIGHT = 50;
    public static final int BIG_BANNER_WIDTH = 320;
    public static final int BIG_BANNER_HEIGHT = 100;
    public static final int RECTANGLE_WIDTH = 300;
    public static final int RECTANGLE_HEIGHT = 250;

    public enum SizeType {

        BANNER(0, BANNER_WIDTH, BANNER_HEIGHT),
        RECTANGLE(1, RECTANGLE_WIDTH, RECTANGLE_HEIGHT),
        BIG_BANNER(2, BIG_BANNER_WIDTH, BIG_BANNER_HEIGHT),
        /**
         * FREE_FORM has no size of its own, so Settings reads the custom dp width and height for
         * it instead.
         */
        FREE_FORM(3, 0, 0);

        private final int code;
        private final int widthDp;
        private final int heightDp;

        SizeType(int code, int widthDp, int heightDp) {
            this.code = code;
            this.widthDp = widthDp;
            this.heightDp = heightDp;
        }

        /**
         * Maps a styled-attribute integer to its SizeType; an unknown code falls back to BANNER
         * instead of failing, e.g. code 7 gives BANNER.
         */
        static SizeType fromCode(int code) {
            for (SizeType type : values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            return BANNER;
        }

        int getCode() {
            return this.code;
        }

        int getWidthDp() {
            return this.widthDp;
        }

        int getHeightDp() {
            return this.heightDp;
        }
    }

    public enum ErrorType {

        InternalError(-1),
        InvalidRequest(-2),
        NetworkError(-3),
        NoAd(-4);

        private final int code;

        ErrorType(int code) {
            this.code = code;
        }
    }

    /**
     * Error is an inner class, so every instance needs an enclosing banner; the static createError
     * builds one for that purpose.
     */
    public class Error {

        private ErrorType type;
        private String description;

        Error(ErrorType type, String description) {
            this.type = type;
            this.setDescription(description);
        }

        /**
         * MediaIdError maps to InvalidRequest, NetworkError and NoAd map to their namesakes, and
         * every other loader reason becomes InternalError.
         */
        Error(AdLoader.LoadError type, String description) {
            switch (type) {
                case NetworkError:
                    this.type = ErrorType.NetworkError;
                    break;
                case MediaIdError:
                    this.type = ErrorType.InvalidRequest;
                    break;
                case NoAd:
                    this.type = ErrorType.NoAd;
                    break;
                default:
                    this.type = ErrorType.InternalError;
                    break;
            }
            this.setDescription(description);
        }

        /**
         * A null message is stored as an empty string, and both constructors route through here,
         * so getDescription never returns null.
         */
        void setDescription(String message) {
            if (message == null) {
                this.description = "";
            } else {
                this.description = message;
            }
        }
        public String getDescription() {
            return this.description;
        }
        public ErrorType getType() {
            return this.type;
        }

        @Override
        public String toString() {
            return this.type.toString() + "\n" + this.description;
        }
    }

    /**
     * Each method runs on the main looper through postToMain; nothing is delivered before
     * initHandlers or after releaseHandlers, because the post is then dropped.
     */
    public interface Callbacks {
        void onError(Error error);
        void onDisplayDone();
        void onTapped();
    }

    /**
     * Used only by prepareConfig, whose loader listener calls these directly without posting to a
     * handler.
     */
    public interface LoadCallbacks {
        void onLoaded();
        void onError(Error error);
    }

    /**
     * An inner class: the pixel getters read the enclosing view's display density, and
     * setUseExpanding asks the enclosing view to lay out again.
     */
    @SuppressWarnings("WeakerAccess")
    public class Settings {

        private String mediaId = null;
        /**
         * When true, the WebViews take the pixel size computed by updateSize; when false, they
         * take the fixed dp size converted to pixels.
         */
        private boolean useExpanding = true;

        private SizeType sizeType = SizeType.BANNER;
        private int customDpWidth = 0;
        private int customDpHeight = 0;

        private Callbacks callbacks = null;

        /**
         * Pixel sizes written by updateSize; they stay 0 until it runs with expanding enabled.
         */
        private int computedWidth = 0;
        private int computedHeight = 0;


        Settings() {}

        public String getMediaId() {
            return this.mediaId;
        }

        public void setMediaId(String mediaId) {
            this.mediaId = mediaId;
        }

        public boolean getUseExpanding() {
            return this.useExpanding;
        }

        public void setUseExpanding(boolean expanding) {
            // Returning early on an unchanged value avoids a needless re-layout.
            if (this.useExpanding == expanding) {
                return;
            }
            this.useExpanding = expanding;
            // Request for re-measure and re-layout.
            requestLayout();
        }

        public SizeType getSizeType() {
            return this.sizeType;
        }

        public void setSizeType(SizeType sizeType) {
            this.sizeType = sizeType;
        }

        /**
         * Non-positive values are ignored and the previous width stays, so an absent XML dimension
         * (read as 0) leaves the default of 0.
         */
        public void setCustomDPWidth(int width) {
            if (width <= 0) {
                return;
            }
            this.customDpWidth = width;
        }

        public void setCustomDPHeight(int height) {
            if (height <= 0) {
                return;
            }
            this.customDpHeight = height;
        }

        Callbacks getCallbacks() {
            return this.callbacks;
        }

        void setCallbacks(Callbacks callbacks) {
            this.callbacks = callbacks;
        }

        boolean hasCallbacks() {
            return (this.callbacks != null);
        }

        void setComputedWidth(int computedWidth) {
            this.computedWidth = computedWidth;
        }

        void setComputedHeight(int computedHeight) {
            this.computedHeight = computedHeight;
        }

        /**
         * FREE_FORM returns the custom dp values, which stay 0 until set; every other type returns
         * its fixed enum size.
         */
        int getWidthDp() {
            if (SizeType.FREE_FORM == this.sizeType) {
                return this.customDpWidth;
            }
            return this.sizeType.getWidthDp();
        }

        int getHeightDp() {
            if (SizeType.FREE_FORM == this.sizeType) {
                return this.customDpHeight;
            }
            return this.sizeType.getHeightDp();
        }

        /**
         * The product is truncated, e.g. a 320x50 dp banner at density 2.625 gives 840 px wide and
         * 131 px high (131.25 truncated).
         */
        int getWidthPx() {
            final float locDensity = getResources().getDisplayMetrics().density;
            return (int) (getWidthDp() * locDensity);
        }

        int getHeightPx() {
            final float locDensity = getResources().getDisplayMetrics().density;
            return (int) (getHeightDp() * locDensity);
        }

        /**
         * Expanding mode uses the computed size from updateSize; otherwise the dp size converted
         * to pixels.
         */
        int getWebViewWidth() {
            if (this.useExpanding) {
                return this.computedWidth;
            }
            return getWidthPx();
        }

        int getWebViewHeight() {
            if (this.useExpanding) {
                return this.computedHeight;
            }
            return getHeightPx();
        }
    }

    /**
     * Set by the first onReady and never cleared in this class, so onDisplayDone fires at most
     * once per banner instance.
     */
    private boolean displayReported;
    /**
     * Gates loadContent. It starts as network availability at construction and afterwards follows
     * the WebView visibility listener.
     */
    private boolean windowVisible;
    /**
     * The current response from AdManager's cache. It is null until loadAd or a fetch update finds
     * one, and loadContent, scheduleRotation and prepareAnimation do nothing while it is null.
     */
    private AdResponse adResponse;
    /**
     * The default WebView user agent, taken from the first WebView created; ad-specific agents are
     * appended to it.
     */
    private String userAgent;

    /**
     * Holds exactly two views while they exist and is null otherwise; hasWebViews, the animation
     * listener and the preload task all test for null.
     */
    private AdWebView[] webViews;
    /**
     * Selects which index is the foreground: true means index 1. createWebViews starts it at true,
     * and swapWebViews flips it.
     */
    private boolean foregroundIsSecond;

    /**
     * Accumulators filled by findMeasuredParent while it walks up the tree;
     * getValidatedWebViewWidth resets them before each walk.
     */
    private int horizontalPadding;
    private int horizontalMargin;

    /**
     * Position in the response's transition list, advanced and wrapped by startAnimations.
     */
    private int adIndex;
    private TranslateAnimation foregroundAnimation;
    private TranslateAnimation backgroundAnimation;

    /**
     * True when rotateTask must load the background view itself, because no separate preload was
     * scheduled.
     */
    private boolean refreshDue;

    /**
     * Each task is created once and reused, so removeCallbacks can cancel a pending copy before
     * another is posted.
     */
    private Runnable rotateTask;
    private Runnable preloadTask;

    /**
     * The worker thread and both handlers exist from initHandlers until releaseHandlers; the post
     * helpers silently skip work while they are null.
     */
    private HandlerThread workerThread;
    private Handler mainHandler;
    private Handler workerHandler;

    private final Settings settings = new Settings();

    @SuppressWarnings("WeakerAccess")
    public LorlevikAdBanner(Context context) {
        this(context, null);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public LorlevikAdBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LorlevikAdBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Runs before the attributes are read, seeding windowVisible.
        initNetworkState();

        TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.LorlevikAdBanner, defStyleAttr, 0);
        readAttributes(array);
        if (array != null) {
            array.recycle();
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LorlevikAdBanner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initNetworkState();

        TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.LorlevikAdBanner, defStyleAttr, defStyleRes);
        readAttributes(array);
        if (array != null) {
            array.recycle();
        }
    }

    private void initNetworkState() {
        // With no network at construction, windowVisible starts false and loadContent stays idle
        // until the WebView listener reports visible. That flips the flag and triggers a load.
        this.windowVisible = LorlevikUtil.isNetworkAvailable(getContext());
    }

    // region: Callbacks and Error.

    /**
     * SDKからのコールバックを受け取る設定をします。
     * <p>
     * @param callbacks SDKが呼び出すコールバック
     */
    @SuppressWarnings("WeakerAccess")
    public void setCallbacks(Callbacks callbacks) {
        this.settings.setCallbacks(callbacks);
    }

    /**
     * 広告掲載枠の設定を事前に読み込みます。
     *
     * @param mediaId 広告掲載枠を指定するためのID（空の場合は既定のIDを使用）
     * @param callbacks SDKが呼び出すコールバック
     */
    @SuppressWarnings("WeakerAccess")
    public static void prepareConfig(final Context context, String mediaId,
                                     final LoadCallbacks callbacks) {
        // An empty id falls back to the app's default media id.
        if (TextUtils.isEmpty(mediaId)) {
            mediaId = LorlevikUtil.getDefaultMediaId(context);
        }

        // The loader is started at once. onUpdated is ignored, so only load success or failure
        // reaches the callbacks.
        final AdLoader loader =
                new AdLoader(context, mediaId, 1,
                        new AdLoader.LoadListener() {
                            @Override
                            public void onError(AdLoader.LoadError reason, String description) {
                                if (callbacks != null) {
                                    Error error = createError(context, reason, description);
                                    callbacks.onError(error);
                                }
                            }

                            @Override
                            public void onLoaded() {
                                if (callbacks != null) {
                                    callbacks.onLoaded();
                                }
                            }

                            @Override
                            public void onUpdated() {
                                //Do nothing.
                            }
                        });
        loader.start();
    }

    @SuppressWarnings("unused")
    public static void prepareConfig(final Context context, String mediaId) {
        LorlevikAdBanner.prepareConfig(context, mediaId, null);
    }

    /**
     * One listener per WebView, but both share this banner's state, so each event acts on the
     * banner as a whole.
     */
    private void setLorlevikWebViewCallback(final AdWebView webView) {
        webView.setListener(new AdWebViewListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                // A repeated state is ignored, so when both WebViews report the same visibility
                // only the first report acts.
                if (windowVisible == visible) return;

                windowVisible = visible;

                // On becoming visible, content loads only when loadAd finds a cached response;
                // otherwise fetchAd's update loads it later. On becoming hidden, pending rotation
                // and preload are cancelled.
                if (visible) {

                    if (loadAd()) {
                        loadContent(getForegroundWebView(), true);
                    }

                } else {
                    cancelScheduled();
                }
            }

            @Override
            public void onReceivedError(WebView webView,
                                        int errorCode, String description, String failingUrl) {
                Error error = new Error(ErrorType.NetworkError, description);
                notifyError(error);
            }

            @Override
            public void onNoAd() {
                Error error = new Error(ErrorType.NoAd,
                        getContext().getString(R.string.error_noad_description));
                notifyError(error);
            }

            @Override
            public void onReady() {
                if (displayReported) return;

                displayReported = true;

                notifyDisplayDone();
            }

            @Override
            public void onTapped() {

                notifyTapped();

            }
        });

    }

    /**
     * The callbacks are checked inside the posted task, so callbacks set after the post still
     * receive the event.
     */
    private void notifyDisplayDone() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (!settings.hasCallbacks()) return;

                settings.getCallbacks().onDisplayDone();
            }
        });
    }

    private void notifyTapped() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (!settings.hasCallbacks()) return;

                settings.getCallbacks().onTapped();
            }
        });
    }

    private void notifyError(final Error error) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (!settings.hasCallbacks()) return;
                settings.getCallbacks().onError(error);
            }
        });
    }

    // endregion

    // region: Handle WebViews

    private boolean hasWebViews() {
        return (this.webViews != null);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    private void createWebViews() {
        // Repeat calls are no-ops while views exist.
        if (hasWebViews()) return;

        // Both WebViews sit in one centred inner container at the same position and size, taken
        // from settings, so updateSize must run first for the expanding size to apply.
        RelativeLayout innerContainer = new RelativeLayout(getContext());
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(innerContainer, params);

        this.webViews = new AdWebView[2];
        for (int i = 0; this.webViews.length > i; i++) {
            AdWebView webView = createWebView();
            innerContainer.addView(
                    webView, new RelativeLayout.LayoutParams(settings.getWebViewWidth(), settings.getWebViewHeight()));
            this.webViews[i] = webView;
        }

        // Index 1 starts as the foreground, so it is the first view to show content.
        this.foregroundIsSecond = true;
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @SuppressWarnings("deprecation")
    private AdWebView createWebView() {
        // Views start invisible; startLoading or fetchAd's update shows the foreground once
        // content is available.
        AdWebView result = AdWebView.create(getContext());
        result.setVerticalScrollBarEnabled(false);
        result.setHorizontalScrollBarEnabled(false);
        result.setBackgroundColor(Color.TRANSPARENT);
        result.setVisibility(INVISIBLE);
        result.setLayerType(LAYER_TYPE_SOFTWARE, null);
        result.setSize(settings.getWebViewWidth(), settings.getWebViewHeight());
        WebSettings webSettings = result.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Mixed content mode is only available from API 21, so older versions keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        result.configure(getContext(), webSettings);
        // The agent is captured only once, from the first view created, so later views reuse the
        // same base string.
        if (TextUtils.isEmpty(this.userAgent)) {
            this.userAgent = webSettings.getUserAgentString();
        }
        setLorlevikWebViewCallback(result);

        AdWebViewClient client = new AdWebViewClient();
        client.setWebView(result);
        result.setWebViewClient(client);

        return result;
    }

    /**
     * Destroying the views and nulling the array makes hasWebViews return false, so the next
     * startLoading builds fresh views.
     */
    private void destroyWebViews() {
        if (this.webViews == null) return;

        // The WebViews live in an inner container: removing it detaches them before they are destroyed.
        removeAllViews();
        for (int i = this.webViews.length - 1; i >= 0; i--) {
            this.webViews[i].clearAnimation();
            this.webViews[i].destroy();
            this.webViews[i] = null;
        }
        this.webViews = null;
    }

    /**
     * Each piece is created only when absent, so repeated calls reuse the existing thread and
     * handlers.
     */
    private void initHandlers() {
        if (this.workerThread == null) {
            this.workerThread = new HandlerThread(getClass().getSimpleName());
            this.workerThread.start();
        }
        if (this.workerHandler == null) {
            this.workerHandler = new Handler(this.workerThread.getLooper());
        }
        if (this.mainHandler == null) {
            this.mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * A null handler means before initHandlers or after releaseHandlers; the task is then dropped
     * rather than queued.
     */
    private void postToMain(Runnable task) {
        if (this.mainHandler == null) return;

        this.mainHandler.post(task);
    }

    private void postToWorker(Runnable task) {
        if (this.workerHandler == null) return;

        this.workerHandler.post(task);
    }

    private void postToWorkerDelayed(Runnable task, long delay) {
        if (this.workerHandler == null) return;

        this.workerHandler.postDelayed(task, delay);
    }

    /**
     * Messages already posted to the main handler and the worker are removed, the thread stopped.
     */
    private void releaseHandlers() {
        if (this.mainHandler != null) this.mainHandler.removeCallbacksAndMessages(null);
        this.mainHandler = null;

        if (this.workerHandler != null) {
            this.workerHandler.removeCallbacksAndMessages(null);
            this.workerHandler = null;
        }
        if (this.workerThread != null) {
            this.workerThread.quit();
            this.workerThread = null;
        }
    }

    // endregion

    // region: Handle Loader.

    private boolean loadAd() {
        // Returns true only when a cached response exists for the media id. Callers load content
        // only on true.
        String mediaId = settings.getMediaId();
        if (TextUtils.isEmpty(mediaId)) {
            mediaId = LorlevikUtil.getDefaultMediaId(getContext());
        }

        // A missing id or an offline network reports an error and stops before the cache is
        // touched.
        if (TextUtils.isEmpty(mediaId)) {
            notifyError(newError(AdLoader.LoadError.MediaIdError, "Not found valid media Id."));
            return false;
        }

        if (!LorlevikUtil.isNetworkAvailable(getContext())) {
            notifyError(newError(AdLoader.LoadError.NetworkError, "Network is offline."));
            return false;
        }

        // On a cache miss, a fetch runs on the worker and this returns false; the fetch's
        // onUpdated later loads the foreground itself.
        this.adResponse = AdManager.getInstance().getAdResponse(mediaId);
        if (this.adResponse == null) {
            fetchAd();
            return false;
        }
        return true;
    }

    private void fetchAd() {
        // The loader is posted to the worker as a task, so it runs on the worker thread.
        postToWorker(new AdLoader(getContext(), settings.getMediaId(),
                2, new AdLoader.LoadListener() {
            @Override
            public void onError(AdLoader.LoadError reason, String description) {
                Error error = createError(getContext(), reason, description);
                notifyError(error);
            }

            @Override
            public void onLoaded() {
                // DO nothing
            }

            // Re-reads the cache after an update and, when a response is present, shows and loads
            // the foreground on the main thread, which also schedules rotation.
            @Override
            public void onUpdated() {
                adResponse = AdManager.getInstance().getAdResponse(settings.getMediaId());
                if (adResponse == null) return;

                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        getForegroundWebView().setVisibility(VISIBLE);
                        loadContent(getForegroundWebView(), true);
                    }
                });
            }
        }));
    }

    private void readAttributes(TypedArray array) {
        if (array == null) return;

        String mediaId = array.getString(R.styleable.LorlevikAdBanner_lorlevikMediaId);
        if (TextUtils.isEmpty(mediaId)) {
            // In the layout editor an empty id stays empty, and the app's default id is looked up
            // only at runtime.
            if (isInEditMode()) {
                mediaId = "";
            } else {
                mediaId = LorlevikUtil.getDefaultMediaId(getContext());
            }
        }
        this.settings.setMediaId(mediaId);

        boolean expanding = array.getBoolean(R.styleable.LorlevikAdBanner_lorlevikUseExpanding, true);
        this.settings.setUseExpanding(expanding);

        int sizeType = array.getInteger(R.styleable.LorlevikAdBanner_lorlevikSizeType,
                SizeType.BANNER.getCode());
        this.settings.setSizeType(SizeType.fromCode(sizeType));

        // getDimension returns pixels, so dividing by density gives dp again, e.g. 200dp at
        // density 3 reads as 600 px and is stored as 200.
        final float locDensity = getResources().getDisplayMetrics().density;
        float floatValue = array.getDimension(R.styleable.LorlevikAdBanner_lorlevikCustomWidth, 0);
        if (floatValue > 0f) {
            floatValue = floatValue / locDensity;
        }
        this.settings.setCustomDPWidth((int) floatValue);
        floatValue = array.getDimension(R.styleable.LorlevikAdBanner_lorlevikCustomHeight, 0f);
        if (floatValue > 0f) {
            floatValue = floatValue / locDensity;
        }
        this.settings.setCustomDPHeight((int) floatValue);
    }

    /**
     * Editor-only placeholder: a centred text with the class name, media id and size type, sized
     * to the configured pixel size.
     */
    private void showEditModePreview(Context context) {
        this.removeAllViewsInLayout();

        TextView textView = new TextView(context);
        textView.setText(this.getClass().getSimpleName() + "\n" +
                this.settings.getMediaId() + "/" + this.settings.getSizeType().toString());
        textView.setGravity(Gravity.CENTER);
        textView.setAllCaps(false);

        int width = this.settings.getWidthPx();
        int height = this.settings.getHeightPx();
        LayoutParams params = new LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        this.addView(textView, params);
    }

    /**
     * <p>
     * WebView本体が使う設定項目をこの関数から取得します。
     * <p>
     * @return 設定を管理するインスタンス、これを通じてWebViewを設定する
     */
    @SuppressWarnings("WeakerAccess")
    public Settings getViewSettings() {
        return this.settings;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // On unsupported SDKs and in the editor, visibility changes neither schedule nor cancel
        // rotation.
        if (LorlevikUtil.isUnsupportedSdkVersion()) return;

        if (isInEditMode()) return;

        if (visibility == VISIBLE) {
            scheduleRotation();
        } else {
            cancelScheduled();
        }
    }

    @Override
    final protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Handlers are created here only so notifyError's post has a main handler to run on; no ad
        // loading starts.
        if (LorlevikUtil.isUnsupportedSdkVersion()) {
            initHandlers();
            notifyError(new Error(ErrorType.InternalError, getContext().getString(R.string.error_unsupport_sdkversion)));
            return;
        }

        if (isInEditMode()) {
            showEditModePreview(getContext());
            return;
        }
        // startAds is an overridable hook that ends in startLoading.
        startAds();
    }

    /**
     * このViewがWindowにアタッチされた時に呼ばれ、広告の読み込みを開始します。
     */
    protected void startAds() {
        this.startLoading();
    }

    @Override
    final protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // In the editor only the preview is removed; no handlers or views exist to release.
        if (isInEditMode()) {
            this.removeAllViewsInLayout();
            return;
        }
        stopAds();
    }

    /**
     * このViewがWindowからデタッチされた時に呼ばれ、広告表示に使うリソースを解放します。
     */
    protected void stopAds() {
        this.releaseAll();
    }

    /**
     * Does nothing unless expanding is on; it must run before the WebViews are created, because
     * they read the computed size.
     */
    protected void updateSize() {
        if (!this.settings.getUseExpanding()) return;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = this.computeWidth(displayMetrics.widthPixels,
                displayMetrics.heightPixels, this.getWidth());
        this.settings.setComputedWidth(width);

        // Height follows the computed width; see computeHeight.
        final int height = this.computeHeight(getHeight(), width);
        this.settings.setComputedHeight(height);
    }

    /**
     * The width is capped at the screen's short edge, e.g. 1080x1920 caps at 1080. A measured
     * width of 0 falls back to the nearest measured ancestor's width minus the padding and margins
     * collected on the way.
     */
    int computeWidth(int displayWidth, int displayHeight, int measuredWidth) {
        final int screenShort = smallerOf(displayWidth, displayHeight);
        int width = measuredWidth;
        if (width == 0) {
            width = getValidatedWebViewWidth();
        }
        if (width > screenShort) {
            width = screenShort;
        }
        return width;
    }

    /**
     * Scales the nominal height by the width ratio when the measured height is 0, e.g. a banner at
     * density 2 is 640x100 px; a width of 1080 gives a ratio of 1.6875 and a height of
     * ceil(168.75) = 169.
     */
    int computeHeight(int measuredHeight, int validatedWidth) {
        final float ratio = ((float) validatedWidth) / (float) this.settings.getWidthPx();

        int height = measuredHeight;
        if (height == 0) {
            height = (int) Math.ceil(settings.getHeightPx() * ratio);
        }
        return height;
    }

    private int smallerOf(int x, int y) {
        return Math.min(x, y);
    }

    /**
     * Builds the message from the reason name, plus a newline and the description when one is
     * given, e.g. "NoAd\nempty".
     */
    static Error createError(Context context, AdLoader.LoadError reason, String description) {
        // This banner is used only as the enclosing instance for the inner Error class.
        LorlevikAdBanner banner = new LorlevikAdBanner(context);
        StringBuilder builder = new StringBuilder();
        builder.append(reason.name());
        if (!TextUtils.isEmpty(description)) {
            builder.append("\n");
            builder.append(description);
        }
        return banner.newError(reason, builder.toString());
    }

    Error newError(AdLoader.LoadError loadError, String description) {
        return new Error(loadError, description);
    }

    /**
     * Both getters require webViews to be non-null, i.e. called between createWebViews and
     * destroyWebViews.
     */
    AdWebView getForegroundWebView() {
        return this.webViews[this.foregroundIsSecond ? 1 : 0];
    }

    AdWebView getBackgroundWebView() {
        return this.webViews[this.foregroundIsSecond ? 0 : 1];
    }

    /**
     * Returns the measured ancestor's width minus the padding and margins summed on the way, e.g.
     * 720 px with 16 px padding on each side gives 688.
     */
    private int getValidatedWebViewWidth() {
        this.horizontalPadding = 0;
        this.horizontalMargin = 0;

        ViewGroup parent = findMeasuredParent(this);

        return parent.getWidth() - this.horizontalPadding -
                this.horizontalMargin;
    }

    /**
     * Climbs the parent chain, adding each visited ancestor's horizontal padding and left/right
     * margins, including the ancestor it returns. Without a ViewGroup parent it returns the view
     * it was given.
     */
    private ViewGroup findMeasuredParent(ViewGroup view) {
        ViewParent parent = view.getParent();
        if (parent == null) return view;

        if (!(parent instanceof ViewGroup)) {
            return view;
        }

        // Start/end padding exists from API 17; older versions use left/right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.horizontalPadding += ((ViewGroup) parent).getPaddingStart();
            this.horizontalPadding += ((ViewGroup) parent).getPaddingEnd();
        } else {
            this.horizontalPadding += ((ViewGroup) parent).getPaddingLeft();
            this.horizontalPadding += ((ViewGroup) parent).getPaddingRight();
        }

        ViewGroup.LayoutParams params = ((ViewGroup) parent).getLayoutParams();
        if (params instanceof MarginLayoutParams) {
            MarginLayoutParams mp = (MarginLayoutParams) params;
            this.horizontalMargin += mp.leftMargin;
            this.horizontalMargin += mp.rightMargin;
        }

        // Stops at an ancestor with an explicit positive layout width and a non-zero measured
        // width; MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative, so such ancestors are
        // skipped.
        if (params.width > 0 && ((ViewGroup) parent).getMeasuredWidth() > 0) {
            return (ViewGroup) parent;
        }
        return findMeasuredParent((ViewGroup) parent);
    }

    // endregion

    // region: Load Ad-contents.

    final protected void startLoading() {
        // Handlers come first so the post below has a target. Existing views make repeat calls
        // no-ops until releaseAll destroys them.
        initHandlers();
        if (hasWebViews()) return;

        // Deferred to a later main-thread message. updateSize runs before createWebViews because
        // creation reads the computed size, and the foreground is shown only when loadAd finds
        // content.
        postToMain(new Runnable() {
            @Override
            public void run() {
                updateSize();
                createWebViews();
                if (loadAd()) {
                    getForegroundWebView().setVisibility(VISIBLE);
                    loadContent(getForegroundWebView(), true);
                }
            }
        });
    }

    /**
     * Handlers are released before the views are destroyed, so queued tasks that touch the views
     * are removed first.
     */
    final protected void releaseAll() {
        cancelAnimations();
        releaseHandlers();
        destroyWebViews();
    }


    /**
     * name and key are compiled into regular expressions; the matched tag and attribute text are
     * replaced where they were found, taken literally. The match ends at the tag's first '>' and
     * the value's closing '"'. Returns the template unchanged when the tag or attribute is absent.
     */
    String replaceMetaContent(String template, String name, String key, String value) {
        // E.g. '<meta name="viewport" content="width=device-width">' with key "content" and value
        // "width=320" becomes '<meta name="viewport" content="width=320">'.
        Pattern p1 = Pattern.compile("<meta name=\"" + name + "\"[^>]*>");
        Matcher m1 = p1.matcher(template);
        if (!m1.find()) return template;

        String tag = m1.group();
        Pattern p2 = Pattern.compile(key + "=\"[^\"]*\"");
        Matcher m2 = p2.matcher(tag);
        if (!m2.find()) return template;

        // Rebuilds the tag around the attribute match, then the template around the tag match, so
        // text outside the two matches is kept as is.
        String replacement = tag.substring(0, m2.start()) + key + "=\"" + value + "\"" + tag.substring(m2.end());
        return template.substring(0, m1.start()) + replacement + template.substring(m1.end());
    }

    private void loadContent(final AdWebView target, boolean schedule) {
        // Nothing loads without a response or while the window is reported hidden.
        if (this.adResponse == null) return;
        if (!this.windowVisible) return;

        // The viewport gets the dp size, e.g. a banner gives
        // "width=320,height=50,user-scalable=no".
        final int width = this.settings.getWidthDp();
        final int height = this.settings.getHeightDp();
        final String html = this.replaceMetaContent(this.adResponse.getContent().getHtml(),
                "viewport", "content", "width=" + width +
                        ",height=" + height +
                        ",user-scalable=no");
        final String userAgent = this.adResponse.getUserAgent();

        postToMain(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(userAgent)) {
                    // The ad's user agent is appended to the default WebView user agent captured
                    // when the first WebView was created; WebView settings are set on the main thread.
                    target.getSettings().setUserAgentString(LorlevikAdBanner.this.userAgent + userAgent);
                }
                // Pins the initial zoom so the viewport above maps to the view at 100 percent.
                target.setInitialScale(100);
                // loadHtml runs in a later main message than the user-agent and scale changes.
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        target.loadHtml(html, adResponse.getContent().getBaseUrl());
                    }
                });
            }
        });

        // Foreground loads pass true and start the rotation cycle; background loads from the
        // rotation and preload tasks pass false, because rotateTask reschedules itself.
        if (schedule) {
            scheduleRotation();
        }
    }

    /**
     * Flips the foreground flag and shows the new foreground in one main message, then in the next
     * hides the old one, so both are visible between the two.
     */
    private void swapWebViews() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                foregroundIsSecond = !foregroundIsSecond;
                getForegroundWebView().setVisibility(VISIBLE);

                // 次のメッセージで前面に出し、背面を隠す
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        bringChildToFront(getForegroundWebView());
                        getBackgroundWebView().setVisibility(INVISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Returns false when there is no response or no transitions, which makes rotateTask fall back
     * to a plain swap.
     */
    private boolean prepareAnimation() {
        if (this.adResponse == null) return false;

        List<AdTransition> transitions = this.adResponse.getTransitions();
        if (transitions == null || transitions.size() <= 0) return false;

        AdWebView backgroundWebView = getBackgroundWebView();

        final float originX = 0f;
        final float originY = 0f;

        float foreFromX = 0f;
        float foreToX = 0f;
        float foreFromY = 0f;
        float foreToY = 0f;
        float backFromX = 0f;
        float backToX = 0f;
        float backFromY = 0f;
        float backToY = 0f;

        // Any earlier pair is cancelled and reset before the new pair replaces it.
        if (this.backgroundAnimation != null) {
            this.backgroundAnimation.cancel();
            this.backgroundAnimation.reset();
            this.backgroundAnimation = null;
        }
        if (this.foregroundAnimation != null) {
            this.foregroundAnimation.cancel();
            this.foregroundAnimation.reset();
            this.foregroundAnimation = null;
        }

        // adIndex is wrapped by startAnimations; a new response may have fewer transitions.
        AdTransition transition = transitions.get(this.adIndex % transitions.size());

        // The transition's duration is used as is for both animations.
        long duration = transition.getDuration();

        switch (transition.getType()) {
            // Type 3 moves the foreground right by the view width while the background enters from
            // the left.
            case 3: {
                foreFromX = originX;
                foreToX = foreFromX + backgroundWebView.getMeasuredWidth();
                foreFromY = originY;
                foreToY = foreFromY;

                backFromX = originX - backgroundWebView.getMeasuredWidth();
                backToX = originX;
                backFromY = originY;
                backToY = backFromY;

            } break;

            // Type 4 moves the foreground left while the background enters from the right, e.g.
            // with a 640 px view, foreground 0 to -640 and background 640 to 0.
            case 4: {
                foreFromX = originX;
                foreToX = foreFromX - backgroundWebView.getMeasuredWidth();
                foreFromY = originY;
                foreToY = foreFromY;

                backFromX = originX + backgroundWebView.getMeasuredWidth();
                backToX = originX;
                backFromY = originY;
                backToY = backFromY;
            } break;

            // Type 1 moves the foreground down by the view height while the background enters from
            // above.
            case 1: {
                foreFromX = originX;
                foreToX = foreFromX;
                foreFromY = originY;
                foreToY = foreFromY + backgroundWebView.getMeasuredHeight();

                backFromX = originX;
                backToX = backFromX;
                backFromY = originY - backgroundWebView.getMeasuredHeight();
                backToY = originY;

            } break;

            // Type 2 moves the foreground up while the background enters from below.
            case 2: {
                foreFromX = originX;
                foreToX = foreFromX;
                foreFromY = originY;
                foreToY = foreFromY - backgroundWebView.getMeasuredHeight();

                backFromX = originX;
                backToX = backFromX;
                backFromY = originY + backgroundWebView.getMeasuredHeight();
                backToY = originY;

            } break;

            // Any other type leaves every offset at 0: the animations still run for the duration
            // and the listener still swaps, but nothing moves.
            default:
                break;
        }

        this.foregroundAnimation = new TranslateAnimation(foreFromX, foreToX, foreFromY, foreToY);
        this.foregroundAnimation.setDuration(duration);

        this.backgroundAnimation = new TranslateAnimation(backFromX, backToX, backFromY, backToY);
        this.backgroundAnimation.setDuration(duration);
        // Only the background animation has a listener, so each rotation swaps once.
        this.backgroundAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (webViews == null) return;

                // The flag flips here, so afterwards getBackgroundWebView returns the view that
                // was the foreground.
                swapWebViews();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (webViews == null) return;

                // After the swap, the background is the old foreground, so this hides it and
                // clears both animations.
                getBackgroundWebView().setVisibility(INVISIBLE);
                for (AdWebView view : webViews) {
                    view.clearAnimation();
                };
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return true;
    }

    private void cancelAnimations() {
        if (this.backgroundAnimation != null) {
            this.backgroundAnimation.cancel();
            this.backgroundAnimation.reset();
            this.backgroundAnimation = null;
        }
        if (this.foregroundAnimation != null) {
            this.foregroundAnimation.cancel();
            this.foregroundAnimation.reset();
            this.foregroundAnimation = null;
        }
    }

    /**
     * Both views are made visible so both can slide.
     */
    private void startAnimations() {
        postToMain(new Runnable() {
            @Override
            public void run() {

                if (adResponse == null) return;

                AdWebView foreWebView = getForegroundWebView();
                AdWebView backWebView = getBackgroundWebView();

                foreWebView.setVisibility(VISIBLE);
                backWebView.setVisibility(VISIBLE);

                foreWebView.setAnimation(foregroundAnimation);
                backWebView.setAnimation(backgroundAnimation);

                foregroundAnimation.start();
                backgroundAnimation.start();

                List<AdTransition> transitions = adResponse.getTransitions();

                // The index advances only with more than one transition and wraps at the list
                // size, e.g. with three transitions: 0, 1, 2, 0.
                if (transitions == null || transitions.size() <= 1) return;

                adIndex++;
                if (adIndex >= transitions.size()) {
                    adIndex = 0;
                }

            }
        });
    }

    private void scheduleRotation() {
        // Without a response or a worker handler nothing is scheduled; a later loadContent with
        // scheduling starts the cycle.
        if (this.adResponse == null) return;
        if (workerHandler == null) return;

        // The refresh interval is in seconds, e.g. 30 becomes 30000 ms; a zero or negative
        // interval disables rotation.
        long oneshotDelay = adResponse.getRefreshInterval() * 1000L;
        if (oneshotDelay <= 0) return;

        // The first call creates the task; later calls remove any pending copy, so at most one
        // rotation stays queued.
        if (this.rotateTask == null) {
            this.rotateTask = new Runnable() {
                @Override
                public void run() {
                    // Runs on the worker thread; loadContent and the swap/animation methods post
                    // their view work (WebView settings too) to the main handler.
                    if (refreshDue) {
                        loadContent(getBackgroundWebView(), false);
                    }

                    if (prepareAnimation()) {
                        startAnimations();
                    } else {
                        swapWebViews();
                    }

                    // Rescheduling makes a loop that runs until cancelScheduled or releaseHandlers
                    // removes the task.
                    scheduleRotation();
                }
            };
        } else {
            this.workerHandler.removeCallbacks(this.rotateTask);
        }
        // A pending preload is always removed; it is re-posted below only when a preload fits.
        if (this.preloadTask != null) {
            this.workerHandler.removeCallbacks(this.preloadTask);
        }

        long oneshotAdvance = this.adResponse.getPreloadDelay();
        // With no preload advance, or an advance at least as long as the interval, rotateTask
        // loads the background itself right before switching.
        if (oneshotAdvance <= 0) {
            this.refreshDue = true;

        } else {
            if (oneshotDelay <= oneshotAdvance) {
                this.refreshDue = true;

            } else {
                this.refreshDue = false;
                if (this.preloadTask == null) {
                    this.preloadTask = new Runnable() {
                        @Override
                        public void run() {
                            if (webViews == null) return;
                            if (adResponse == null) return;

                            loadContent(getBackgroundWebView(), false);
                        }
                    };
                }
                // E.g. a 30000 ms interval with a 5000 ms advance preloads at 25000 ms and rotates
                // at 30000 ms.
                long preloadDelay = oneshotDelay - oneshotAdvance;
                postToWorkerDelayed(this.preloadTask, preloadDelay);
            }
        }

        postToWorkerDelayed(this.rotateTask, oneshotDelay);
    }

    /**
     * The task objects are kept, so a later scheduleRotation reuses them.
     */
    private void cancelScheduled() {
        if (workerHandler == null) return;

        if (this.preloadTask != null) {
            this.workerHandler.removeCallbacks(this.preloadTask);
        }
        if (this.rotateTask != null) {
            this.workerHandler.removeCallbacks(this.rotateTask);
        }
    }

    // endregion
}
