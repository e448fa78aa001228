package com.amoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.amoad.server.AdServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Interstitial: register, panels, load, isLoaded, show and close, as the app's ad settings call them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InterstitialAdTest {

    private AdServer server;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new AdServer(0);
        server.putAd("inter-1", "<a href='https://c.adnetwork.example/click'>ad</a>");
        System.setProperty("com.amoad.adServerUrl", server.url());
    }

    @After
    public void tearDown() {
        System.clearProperty("com.amoad.adServerUrl");
        server.close();
    }

    private void load(String sid) throws InterruptedException {
        InterstitialAd.register(sid);
        InterstitialAd.setPortraitPanel(sid, android.R.drawable.dialog_frame);
        InterstitialAd.setLandscapePanel(sid, android.R.drawable.alert_dark_frame);
        InterstitialAd.load(activity, sid, new AdLoadListener() {
            public void onLoaded(String id, AdResult result, AMoAdError error) {
                events.add(id + " " + result + " " + error);
            }
        });
        int count = events.size() + 1;
        AMoAdViewTest.await(() -> events.size() >= count);
    }

    private Dialog show(String sid) {
        InterstitialAd.show(activity, sid, new InterstitialAd.OnCloseListener() {
            public void onClose(InterstitialAd.Result result) {
                events.add(result);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void loadsShowsOnceAndClosesWithItsResult() throws Exception {
        load("inter-1");
        assertEquals("inter-1 Success null", events.get(0));
        assertTrue(InterstitialAd.isLoaded("inter-1"));

        Dialog dialog = show("inter-1");
        ViewGroup panel = (ViewGroup) dialog.findViewById(android.R.id.content);
        panel = (ViewGroup) panel.getChildAt(0);
        assertEquals(android.R.drawable.dialog_frame, shadowOf(panel.getBackground()).getCreatedFromResId());
        assertFalse(InterstitialAd.isLoaded("inter-1"));   // used up
        panel.getChildAt(1).performClick();                 // the close button
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(InterstitialAd.Result.Close, events.get(1));

        // a tap in the ad opens it in the browser and closes with Click
        load("inter-1");
        dialog = show("inter-1");
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://c.adnetwork.example/click"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(InterstitialAd.Result.Click, events.get(3));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://c.adnetwork.example/click", browser.getDataString());

        // no ad for the zone: nothing loaded, show closes at once with Failure
        load("inter-empty");
        assertEquals("inter-empty Empty null", events.get(4));
        assertFalse(InterstitialAd.isLoaded("inter-empty"));
        show("inter-empty");
        assertEquals(InterstitialAd.Result.Failure, events.get(5));
    }
}
