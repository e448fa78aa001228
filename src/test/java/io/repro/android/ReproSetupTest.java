package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import io.repro.android.server.ReproConfigServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The SDK keeps process-wide state (session, activity stacks, the registered tracker): naming its
 * package as instrumented gives this test a sandbox of its own, free of what other tests set up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "io.repro.android")
public class ReproSetupTest {

    @Test
    public void sessionStartsOnResumeAndKeepsTrackedEventsInItsFileOnBackground() throws Exception {
        try (ReproConfigServer server = new ReproConfigServer(0)) {
            Application app = RuntimeEnvironment.getApplication();
            String token = app.getString(jp.co.cyrevel.man.ga.R.string.repro_token);
            Repro.setup(app, token);
            ReproConfig.endpoints.setInsightConfUrl(server.configUrl());

            ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
            waitFor(() -> Session.getState() == Session.SessionState.ACTIVE);
            assertEquals(token, server.requests().get(0).getString("token"));

            Repro.track("opened");
            activity.pause().stop();
            File sessions = new File(app.getFilesDir(), "io.repro.android/sessions");
            File saved = waitFor(() -> Session.isInactive() ? sessionFile(sessions) : null);

            JSONObject session = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            JSONArray events = session.getJSONArray("custom_event");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) {
                names.add(events.getJSONObject(i).getString("name"));
            }
            assertTrue(names.toString(), names.contains("opened"));
        }
    }

    private static File sessionFile(File sessions) {
        File[] dirs = sessions.listFiles();
        for (File dir : dirs == null ? new File[0] : dirs) {
            File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
            if (files != null && files.length > 0) {
                return files[0];
            }
        }
        return null;
    }

    private static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
