package jp.lorlevik.fluctsdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import jp.lorlevik.adsource.LorlevikAdSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LorlevikAdBannerTest {
    private LorlevikAdSource source;
    private Activity activity;
    private FrameLayout root;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        source = LorlevikAdSource.start(0);
        System.setProperty(AdLoader.AD_SOURCE_PROPERTY, source.url());
        activity = Robolectric.setupActivity(Activity.class);
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    @After
    public void tearDown() {
        System.clearProperty(AdLoader.AD_SOURCE_PROPERTY);
        source.stop();
    }

    /** A banner as a layout declares it: media id, fixed size; it records its callbacks' thread. */
    private LorlevikAdBanner banner(String mediaId) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.lorlevikUseExpanding, "false");
        if (mediaId != null) attrs.addAttribute(R.attr.lorlevikMediaId, mediaId);
        LorlevikAdBanner banner = new LorlevikAdBanner(activity, attrs.build());
        banner.setCallbacks(new LorlevikAdBanner.Callbacks() {
            public void onError(LorlevikAdBanner.Error error) { record("error " + error.getType()); }
            public void onDisplayDone() { record("displayDone"); }
            public void onTapped() { record("tapped"); }
        });
        return banner;
    }

    private void record(String event) {
        events.add(Looper.myLooper() == getMainLooper() ? event : event + " off the main thread");
    }

    private static ShadowWebView.LoadDataWithBaseURL loaded(AdWebView view) {
        return shadowOf(view).getLastLoadDataWithBaseURL();
    }

    private static boolean shown(LorlevikAdBanner banner) {
        return banner.getChildCount() > 0 && loaded(banner.getForegroundWebView()) != null;
    }

    /** Runs the main looper (and its frames) in 50 ms steps until the loader and the worker have done their part. */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.call());
    }

    @Test
    public void loadsTheAdAndRotatesWithItsTransition() throws Exception {
        final LorlevikAdBanner banner = banner("media-2");
        root.addView(banner);
        await(() -> shown(banner));
        AdWebView first = banner.getForegroundWebView();
        assertEquals(View.VISIBLE, first.getVisibility());
        String html = loaded(first).data;
        assertTrue(html, html.contains("ad media-2")
                && html.contains("content=\"width=320,height=50,user-scalable=no\""));
        assertTrue(first.getSettings().getUserAgentString().endsWith(" " + LorlevikAdSource.USER_AGENT));

        shadowOf(first).getWebViewClient().onPageFinished(first, null);
        shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first, source.url());
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("displayDone", "tapped"), events);

        // refresh interval 30 s, preload 5 s ahead: the other view loads at 25 s, slides in at 30 s
        final AdWebView second = banner.getBackgroundWebView();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(25));
        await(() -> loaded(second) != null);
        assertTrue(loaded(second).data.contains("ad media-2"));
        // the slide's start swaps the views, its end hides the old one
        await(() -> banner.getForegroundWebView() == second && first.getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(Arrays.asList("displayDone", "tapped"), events);
    }

    @Test
    public void reportsErrorsOnTheMainThread() throws Exception {
        root.addView(banner(null));
        await(() -> !events.isEmpty());
        source.stop();
        LorlevikAdBanner banner = banner(null);
        banner.getViewSettings().setMediaId("media-3");
        root.addView(banner);
        await(() -> events.size() == 2);
        assertEquals(Arrays.asList("error InvalidRequest", "error NetworkError"), events);
    }

    /** Detaching removes the web views, and what was posted before it no longer runs. */
    @Test
    public void detachingReleasesTheBanner() throws Exception {
        final LorlevikAdBanner banner = banner("media-4");
        root.addView(banner);
        await(() -> shown(banner));
        root.removeView(banner);
        assertEquals(0, banner.getChildCount());

        root.addView(banner);
        root.removeView(banner);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, banner.getChildCount());

        root.addView(banner);
        await(() -> shown(banner));
        assertEquals(1, banner.getChildCount());
    }

    /** A new response with fewer transitions than the last one's index still rotates. */
    @Test
    public void rotatesWhenTheNewResponseHasFewerTransitions() throws Exception {
        AdManager.getInstance().putAdResponse("media-5", AdResponse.fromJson(new JSONObject(
                "{html:'<p>ad</p>',refresh_interval:10,transitions:[{type:1,duration:100},{type:2,duration:100}]}")));
        final LorlevikAdBanner banner = banner("media-5");
        root.addView(banner);
        await(() -> shown(banner));
        final AdWebView first = banner.getForegroundWebView();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> banner.getForegroundWebView() != first);

        // the app comes back to the front: the banner takes the cache's new response
        AdManager.getInstance().putAdResponse("media-5", AdResponse.fromJson(new JSONObject(
                "{html:'<p>ad</p>',refresh_interval:10,transitions:[{type:3,duration:100}]}")));
        banner.dispatchWindowVisibilityChanged(View.GONE);
        banner.dispatchWindowVisibilityChanged(View.VISIBLE);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> banner.getForegroundWebView() == first);
    }

    @Test
    public void rewritesTheViewportTagLiterally() {
        String html = "<head>\n<meta name=\"viewport\" content=\"width=device-width+1[\">\n</head>";
        LorlevikAdBanner banner = new LorlevikAdBanner(activity);
        assertEquals("<head>\n<meta name=\"viewport\" content=\"width=320\">\n</head>",
                banner.replaceMetaContent(html, "viewport", "content", "width=320"));
        // minified markup: the page on one line, the tag and its value end where they close
        html = "<meta name=\"viewport\" content=\"w\"><a href=\"x\">ad</a>";
        assertEquals("<meta name=\"viewport\" content=\"width=320\"><a href=\"x\">ad</a>",
                banner.replaceMetaContent(html, "viewport", "content", "width=320"));
    }
}
