package com.amoad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.amoad.server.AdServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The banner: AMoAdView loads its zone's ad from the ad source through AdLoaderManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AMoAdViewTest {

    private AdServer server;
    private LinearLayout screen;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new AdServer(0);
        System.setProperty("com.amoad.adServerUrl", server.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(screen);
    }

    @After
    public void tearDown() {
        System.clearProperty("com.amoad.adServerUrl");
        server.close();
    }

    private AMoAdView banner(final String sid) {
        final AMoAdView view = new AMoAdView(screen.getContext());
        view.setSid(sid);
        view.setRotateTransition(AMoAdView.RotateTransition.ALPHA);
        view.setResponsiveStyle(true);
        view.setCallback(new AdCallback() {
            public void didReceiveAd() {
                calls.add(sid + ":ad, alpha " + view.getChildAt(0).getAlpha());
            }

            public void didReceiveEmptyAd() {
                calls.add(sid + ":empty");
            }

            public void didFailToReceiveAdWithError() {
                calls.add(sid + ":error");
            }
        });
        screen.addView(view);
        return view;
    }

    /** Idles the main looper every 10 ms until done, for at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void showsItsZonesAdWithOneLoadPerZone() throws Exception {
        server.putAd("zone-1", "<p>ad one</p>");
        AMoAdView first = banner("zone-1");
        AMoAdView second = banner("zone-1");
        banner("zone-2");
        await(() -> calls.size() >= 3);
        // shown fading in
        assertEquals(List.of("zone-1:ad, alpha 0.0", "zone-1:ad, alpha 0.0", "zone-2:empty"),
                calls.stream().sorted().toList());
        assertEquals(List.of("zone-1", "zone-2"), server.requests().stream().sorted().toList());

        WebView web = (WebView) first.getChildAt(0);
        assertEquals("<p>ad one</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1f, web.getAlpha(), 0f);   // faded in
        assertEquals(1, second.getChildCount());

        // put in the window again, the view asks for a new ad; without an ad source it fails
        System.clearProperty("com.amoad.adServerUrl");
        screen.removeView(first);
        screen.addView(first);
        await(() -> calls.size() >= 4);
        assertEquals("zone-1:error", calls.get(3));
    }
}
