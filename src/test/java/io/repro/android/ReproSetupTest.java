package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import io.repro.android.server.ReproConfigServer;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The SDK keeps process-wide state (session, activity stacks, the registered tracker): naming
 * its package as instrumented gives its tests a sandbox of their own (see ReproRun).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "io.repro.android")
public class ReproSetupTest {

    @Test
    public void sessionStartsAfterTheConfigRequestAndIsArchivedOnBackground() throws Exception {
        try (ReproConfigServer server = new ReproConfigServer(0)) {
            ReproRun run = new ReproRun(server);
            CountDownLatch answer = new CountDownLatch(1);
            server.holdAnswers(answer);

            ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
            ReproRun.waitFor(() -> !server.requests().isEmpty());
            assertEquals(run.token, server.requests().get(0).getString("token"));
            assertEquals(Session.SessionState.ACTIVATING, Session.getState());
            answer.countDown();
            ReproRun.waitFor(() -> Session.getState() == Session.SessionState.ACTIVE);

            Repro.track("opened");
            JSONObject session = run.background(activity);
            JSONObject clip = session.getJSONObject("clip");
            assertEquals(run.token, clip.getString("token"));
            assertEquals(run.app.getPackageName(), clip.getString("bundle_id"));
            assertTrue(ReproRun.names(session.getJSONArray("custom_event")).contains("opened"));
            assertTrue(run.log().contains("Session state: STOPPING"));
            assertTrue(new File(run.lastSession.getParentFile(), "movieEvents").isDirectory());
        }
    }
}
