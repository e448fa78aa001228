package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import io.repro.android.message.MessageViews;
import io.repro.android.server.ReproConfigServer;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The config's in-app messages on their events, in the resumed activity, once a session, and
 * in the session file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "io.repro.android")
public class ReproInAppMessageTest {

    @Test
    public void messagesShowOnTheirEventsAndAreArchivedAsShown() throws Exception {
        try (ReproConfigServer server = new ReproConfigServer(0)) {
            server.settings().put("in_app_messages", new JSONArray()
                    .put(new JSONObject().put("id", 1).put("trigger", "").put("body", "Welcome back"))
                    .put(new JSONObject().put("id", 2).put("trigger", "【メッセージ用】アプリ起動").put("body", "New volumes")));
            ReproRun run = new ReproRun(server);
            ActivityController<Activity> first = run.foreground();
            ReproRun.waitFor(() -> ReproRun.texts(first.get()).contains("Welcome back"));
            MessageViews.getInstance().getMessageView().performClick();
            assertFalse(ReproRun.texts(first.get()).contains("Welcome back"));

            Repro.showInAppMessage(first.get());
            Repro.track("【メッセージ用】アプリ起動");
            ReproRun.waitFor(() -> ReproRun.texts(first.get()).contains("New volumes"));
            assertFalse(ReproRun.texts(first.get()).contains("Welcome back"));

            // Still up when the next screen comes: shown there.
            ActivityController<Activity> second = Robolectric.buildActivity(Activity.class);
            first.pause();
            second.setup();
            first.stop();
            ReproRun.waitFor(() -> ReproRun.texts(second.get()).contains("New volumes"));
            assertFalse(ReproRun.texts(first.get()).contains("New volumes"));

            second.pause().stop();
            first.destroy();
            JSONObject session = run.archivedSession();
            JSONArray shown = session.getJSONArray("in_app_messages");
            assertEquals(Arrays.asList("1", "2"), ReproRun.names(shown));
            assertTrue(shown.getJSONObject(1).has("tracked_at"));
        }
    }
}
