package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import io.repro.android.server.ReproConfigServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Recording after the user's consent: frames of the resumed activity reach the encoder (the
 * host's codec, which hands its input on as output) and the muxer writes a read-only mp4 segment
 * named in the session's movies; the touches go to the movie events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "io.repro.android")
public class ReproRecordingTest {

    @Test
    public void consentedRecordingEncodesFramesIntoAReadOnlySegment() throws Exception {
        AtomicInteger frames = new AtomicInteger();
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4 << 20, 4 << 20,
                (in, out) -> {
                    if (in.remaining() > 0) {
                        frames.incrementAndGet();
                    }
                    out.put(in);
                }));
        try (ReproConfigServer server = new ReproConfigServer(0)) {
            server.settings().getJSONObject("insight").put("recordable", true).put("max_recording_length", 3600).put("frame_interval", 60).put("confirmable", true)
                    .put("confirmation_dialog", new JSONObject().put("title", "Record?").put("accept_button_title", "OK"));
            ReproRun run = new ReproRun(server);
            // a device with room for movies
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
            ActivityController<Activity> activity = run.foreground();
            Repro.startRecording();
            AlertDialog cancelled = (AlertDialog) ReproRun.waitFor(ShadowAlertDialog::getLatestDialog);
            // the back key records no choice: the next request asks again
            cancelled.cancel();
            ShadowLooper.idleMainLooper();
            Repro.startRecording();
            AlertDialog dialog = (AlertDialog) ReproRun.waitFor(() -> ShadowAlertDialog.getLatestDialog() != cancelled ? ShadowAlertDialog.getLatestDialog() : null);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            ReproRun.waitFor(() -> frames.get() >= 2);
            long now = SystemClock.uptimeMillis();
            activity.get().getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
            activity.get().getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 20, 0));

            JSONObject session = run.background(activity);
            String screen = session.getJSONArray("movies").getJSONObject(0).getString("screen");
            File segment = new File(run.lastSession.getParentFile(), screen + "_00.mp4");
            // read-only once finished (File.canWrite is true for root, whatever the mode)
            ReproRun.waitFor(() -> segment.exists()
                    && !Files.getPosixFilePermissions(segment.toPath()).contains(PosixFilePermission.OWNER_WRITE));
            assertTrue(segment.length() > 0);
            File events = new File(run.lastSession.getParentFile(), "movieEvents/" + run.lastSession.getName());
            JSONObject movieEvents = new JSONObject(new String(Files.readAllBytes(events.toPath()), StandardCharsets.UTF_8));
            assertEquals(1, movieEvents.getJSONArray("touch_event").length());
        }
    }
}
