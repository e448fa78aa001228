package net.jalnedor.appdriver.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.jalnedor.appdriver.sdk.compress.AbstractRequest;
import net.jalnedor.appdriver.sdk.compress.AdaCore;
import net.jalnedor.appdriver.sdk.compress.BaseRewardActivity;
import net.jalnedor.appdriver.sdk.compress.SdkDialogFragment;
import net.jalnedor.appdriver.sdk.compress.SdkSettings;
import net.jalnedor.appdriver.server.RewardApiServer;
import net.jalnedor.appdriver.server.RewardApiServer.Answer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/** The reward SDK's jobs through ADAService, as the app's apd bridge calls it, against the stand-in API. */
@RunWith(RobolectricTestRunner.class)
public class ADAServiceTest {

    private RewardApiServer server;
    private Activity activity;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = new RewardApiServer(0);
        server.site(7, "key");
        base = server.baseUrl();
        System.setProperty(AbstractRequest.BASE_URL_PROPERTY, base);
        Field instance = SdkSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AdaCore.individualParams = null;
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        System.clearProperty(AbstractRequest.BASE_URL_PROPERTY);
        server.close();
    }

    /** Waits for the SDK's worker threads, running what they post to the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The reward screen the SDK started for its result, created from that intent. */
    private Activity launched() throws InterruptedException {
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ADAService.REWARD_ACTIVITY_REQUEST_CODE, started.requestCode);
        return Robolectric.buildActivity(ADARewardActivity.class, started.intent).setup().get();
    }

    private static String loadedUrl(WebView webView) throws InterruptedException {
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static WebView page(Activity screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static String screenUrl(Activity screen) throws InterruptedException {
        return loadedUrl(page(screen));
    }

    /** The URL is the expected endpoint and the stand-in accepts its digest. */
    private void assertSigned(String path, String url) throws Exception {
        assertTrue(url, url.startsWith(base + path + "?"));
        assertEquals(url, 200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    /** A reward screen noting its result when it finishes: the one Android hands the caller. */
    public static class Finishing extends BaseRewardActivity {
        int result;

        @Override
        public void finish() {
            result = shadowOf(this).getResultCode();
            super.finish();
        }
    }

    @Test
    public void setupStoresTheSettingsAndRunsTheSwitchRequest() throws Exception {
        ADAService.achieve(activity, "early"); // before any setup: no settings, dropped
        ADAService.setup(activity, 7, ""); // an invalid key: nothing is kept, the next setup counts
        ADAService.setup(activity, 7, "key");
        await(() -> !server.requests().isEmpty());
        assertTrue(server.requests().get(0), server.requests().get(0).startsWith("/3.0.7z?"));
        SharedPreferences prefs = activity.getSharedPreferences("appdriver_shared_prefs", 0);
        assertEquals(7, prefs.getInt("SITE_ID", 0));
        assertEquals("key", prefs.getString("SITE_KEY", null));
        assertEquals(0, prefs.getInt("MODE", -1));
    }

    @Test
    public void theBridgeOpensTheOfferWallOnTheSignedIndexUrlWithItsParamsOnce() throws Exception {
        ADAService.setup(activity, 7, "key");
        ADAService.setIndividualParams(Collections.singletonMap("platform", "2"));
        ADAService.openOfferWall(activity, 30, "user1");
        Activity wall = launched();
        String url = screenUrl(wall);
        assertSigned("3.1.7i", url);
        assertTrue(url, url.contains("apr_iddp_platform=2&") && url.contains("identifier=user1&")
                && url.contains("media_id=30&"));
        // a link that no installed app opens is dropped, the wall stays
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(page(wall)).getWebViewClient()
                .shouldOverrideUrlLoading(page(wall), "absent-app://open?handler=internal:detect_uri"));

        ADAService.openOfferWall(activity, 30, "user1");
        assertFalse(screenUrl(launched()).contains("apr_iddp"));
    }

    @Test
    public void aSwitchTurnedOffByTheServerKeepsTheWallClosed() throws Exception {
        server.switchOff(7);
        ADAService.setup(activity, 7, "key");
        ADAService.openOfferWall(activity, 30, "user1");
        await(() -> ShadowLog.getLogsForTag("appdriver-log").stream()
                .anyMatch(l -> l.msg.equals("AppDriver SDK reward canceled as server unavailable")));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void theOtherScreensOpenAsTheirMethodsSay() throws Exception {
        ADAService.setup(activity, 7, "key");
        server.campaignList = "{\"list\":[{\"c\":\"12\",\"u\":\"absent-app://open\"}]}";
        ADAService.openCrossWall(activity, 40, "user1");
        String url = screenUrl(launched());
        assertSigned("3.0.7xi", url);
        assertTrue(url, url.contains("campaign_id=12&") && url.contains("cross_media_id=40&"));

        ADAService.openInterstitial(activity, 41, "user1");
        FragmentActivity interstitial = (FragmentActivity) launched();
        shadowOf(Looper.getMainLooper()).idle();
        SdkDialogFragment dialog = (SdkDialogFragment) interstitial.getSupportFragmentManager().findFragmentByTag("dialog");
        url = loadedUrl((WebView) dialog.layout.getChildAt(0));
        assertSigned("3.0.7si", url);
        assertTrue(url, url.contains("orientation=portrait&") && url.contains("campaign_id=12&"));

        ADAService.executeDirectClick(activity, 30, "user1", 5);
        Activity click = launched();
        Intent browser = shadowOf(click).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        url = browser.getDataString();
        assertSigned("3.0.7c", url);
        assertTrue(url, url.contains("campaign_id=5&") && click.isFinishing());
        Finishing again = Robolectric.buildActivity(Finishing.class, click.getIntent()).setup().get();
        assertEquals(Activity.RESULT_FIRST_USER, again.result);
        assertEquals(Intent.ACTION_VIEW, shadowOf(again).getNextStartedActivityForResult().intent.getAction());

        ADAService.openOfferWallDetail(activity, 30, "user1", 5);
        assertSigned("3.1.7r", screenUrl(launched()));

        ADAService.openOfferWall(activity, "point", 30, "user1", Collections.singletonMap("item", "gem"));
        url = screenUrl(launched());
        assertSigned("site/redirector", url);
        assertTrue(url, url.contains("item=gem&") && url.contains("ow_type=point&") && url.contains("site_id=7&"));
    }

    @Test
    public void conversionReportsAreSentAndASavedQueueGoesFirstNextTime() throws Exception {
        Intent launch = new Intent(Intent.ACTION_VIEW,
                Uri.parse("syrara://appdriver/?click_id=c1&cookie_identifier=k1&user=u1&advertisement=camp"));
        Activity app = Robolectric.buildActivity(Activity.class, launch).setup().get();
        ADAServiceOption option = new ADAServiceOption();
        option.mode = 3;
        ADAService.setup(app, 7, "key", option);
        await(() -> server.reports().size() == 2); // the install, Gyro and plain
        ADAService.achieve(app, "level");
        ADAService.childAchieve(app, "child", "item");
        ADAService.payInApp(app, "gem", "o1", 1.5f, 2, "JPY");
        ADAService.monthlyIn(app, "plan");
        ADAService.monthlyOut(app, "plan");
        ADAService.multiAchieve(app);
        await(() -> server.reports().size() == 9);
        List<String> sent = new ArrayList<>();
        for (Map<String, String> report : server.reports()) {
            sent.add(report.get("action") + ":" + report.get("advertisement"));
        }
        Collections.sort(sent);
        assertEquals("[a:camp, a:child, a:install, a:level, t:gem, t:gem, t:install, t:plan, z:plan]", sent.toString());
        assertEquals("k1", server.reports().get(1).get("cookie_identifier"));

        server.answer(new Answer(204, null, null)); // a failure: the queue is saved
        ADAService.achieve(app, "second");
        await(() -> app.getSharedPreferences("appdriver_shared_prefs", 0).contains("QUEUE_REQ"));
        ADAService.achieve(app, "third");
        await(() -> server.reports().size() == 11);
        assertEquals("second", server.reports().get(9).get("advertisement"));
        assertEquals("third", server.reports().get(10).get("advertisement"));
    }
}
