package com.amoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Web ads: cookies with the ad ID (or the saved UUID) and the links opened outside. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AMoAdWebTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void prepareAdSetsItsCookies() throws Exception {
        AMoAdWeb.prepareAd(activity);
        CookieManager cookies = CookieManager.getInstance();
        AMoAdViewTest.await(() -> cookies.getCookie("https://c.adnetwork.example") != null);
        // no ad ID under test: the UUID saved for the device
        String uuid = activity.getSharedPreferences("com.amoad.sdk", Context.MODE_PRIVATE).getString("uuid", null);
        for (String domain : new String[]{"https://d.adnetwork.example", "https://c.adnetwork.example"}) {
            assertEquals("uid=" + uuid + "; id_type=uuid; w=1", cookies.getCookie(domain));
        }
    }

    @Test
    public void opensAdLinksOutside() {
        WebView web = new WebView(activity);
        for (String url : new String[]{"https://c.adnetwork.example/click?id=1", "market://details?id=app",
                "http://d.adnetwork.example/guideline?lang=ja"}) {
            assertTrue(url, AMoAdWeb.shouldOverrideUrlLoading(web, url));
            assertEquals(url, shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        }
        assertFalse(AMoAdWeb.shouldOverrideUrlLoading(web, "https://d.adnetwork.example/page"));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
