package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.repro.android.recording.ClipWriter;
import io.repro.android.server.ReproConfigServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * A tracked WebView's repro:// links track events and mask and unmask elements ahead of the
 * app's WebViewClient, which gets every other link; its zoom is kept for placing the masks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "io.repro.android")
public class ReproWebViewTest {

    @Test
    public void reproLinksTrackAndMaskOthersReachTheAppsClient() throws Exception {
        try (ReproConfigServer server = new ReproConfigServer(0)) {
            ReproRun run = new ReproRun(server);
            ActivityController<Activity> activity = run.foreground();
            List<String> appLinks = new ArrayList<>();
            WebView webView = new WebView(activity.get());
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    appLinks.add(url);
                    return false;
                }
            });
            Repro.startWebViewTracking(webView);
            WebViewClient client = webView.getWebViewClient();

            assertTrue(client.shouldOverrideUrlLoading(webView, "repro://track?data=" + Uri.encode("{\"name\":\"web event\"}")));
            assertTrue(client.shouldOverrideUrlLoading(webView, "repro://mask?data=" + Uri.encode(
                    "[{\"key\":\"card\",\"x\":1,\"y\":2,\"w\":30,\"h\":10,\"ww\":320,\"wh\":480,\"fixed\":false,\"fit\":false}]")));
            assertNotNull(ClipWriter.findMask("card"));
            assertTrue(client.shouldOverrideUrlLoading(webView, "repro://unmask?data=" + Uri.encode("{\"key\":\"card\"}")));
            assertNull(ClipWriter.findMask("card"));
            assertTrue(client.shouldOverrideUrlLoading(webView, "repro://disableRecording"));
            assertTrue(client.shouldOverrideUrlLoading(webView, "repro://enableRecording"));
            assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/page"));
            assertEquals(List.of("https://example.org/page"), appLinks);
            client.onScaleChanged(webView, 1f, 2.5f);
            assertEquals(2.5f, WebViewTracker.getScale(), 0f);

            List<String> events = ReproRun.names(run.background(activity).getJSONArray("custom_event"));
            assertTrue(events.toString(), events.contains("web event"));
        }
    }
}
