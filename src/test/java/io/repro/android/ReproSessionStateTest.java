package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import io.repro.android.server.ReproConfigServer;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The session's branches: a refused config, the app leaving while the config loads or coming back
 * within a second, and a network type the app may not read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "io.repro.android")
public class ReproSessionStateTest {

    @Test
    public void refusedConfigDropsTheEventsAndTheNextForegroundTriesAgain() throws Exception {
        try (ReproConfigServer server = new ReproConfigServer(0)) {
            ReproRun run = new ReproRun(server);
            server.failWith(400);
            CountDownLatch answer = new CountDownLatch(1);
            server.holdAnswers(answer);
            ActivityController<Activity> activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup();
            ReproRun.waitFor(() -> !server.requests().isEmpty());
            Repro.track("before refusal");
            answer.countDown();
            ReproRun.waitFor(() -> Session.isInactive());

            server.failWith(0);
            activity.pause().stop();
            Thread.sleep(1500);
            activity.restart().resume();
            ReproRun.waitFor(() -> Session.getState() == Session.SessionState.ACTIVE);
            assertEquals(2, server.requests().size());
            List<String> names = ReproRun.names(run.background(activity).getJSONArray("custom_event"));
            assertFalse(names.toString(), names.contains("before refusal"));
        }
    }

    @Test
    public void leavingWhileTheConfigLoadsEndsTheSessionOnceStarted() throws Exception {
        try (ReproConfigServer server = new ReproConfigServer(0)) {
            ReproRun run = new ReproRun(server);
            CountDownLatch answer = new CountDownLatch(1);
            server.holdAnswers(answer);
            ActivityController<Activity> activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup();
            ReproRun.waitFor(() -> !server.requests().isEmpty());
            activity.pause().stop();
            Thread.sleep(1500);
            assertEquals(Session.SessionState.ACTIVATING, Session.getState());
            answer.countDown();
            assertTrue(run.archivedSession().has("clip"));
        }
    }

    @Test
    public void comingBackWithinASecondKeepsTheSession() throws Exception {
        try (ReproConfigServer server = new ReproConfigServer(0)) {
            ReproRun run = new ReproRun(server);
            ActivityController<Activity> activity = run.foreground();
            Repro.track("first visit");
            activity.pause().stop();
            activity.restart().resume();
            Thread.sleep(1500);
            assertEquals(Session.SessionState.ACTIVE, Session.getState());
            Repro.track("second visit");
            List<String> names = ReproRun.names(run.background(activity).getJSONArray("custom_event"));
            assertTrue(names.toString(), names.contains("first visit") && names.contains("second visit"));
        }
    }

    @Test
    public void mobileNetworkWithoutPhoneStatePermissionIsUnknown() throws Exception {
        try (ReproConfigServer server = new ReproConfigServer(0)) {
            ReproRun run = new ReproRun(server);
            ConnectivityManager connectivity = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            shadowOf((TelephonyManager) run.app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
            ActivityController<Activity> activity = run.foreground();
            JSONObject session = run.background(activity);
            assertEquals("unknown", session.getJSONObject("clip").getString("network"));
        }
    }
}
