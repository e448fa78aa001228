package io.repro.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.repro.android.server.ReproConfigServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;

/**
 * The SDK as the app sets it up (Repro.setup with the app's token), against a config server on
 * loopback. The SDK keeps process-wide state (session, activity stacks), so the tests that use this
 * run in a Robolectric sandbox of their own (instrumentedPackages = "io.repro.android"), one after
 * the other in it: each ends its sessions, and sees only the session files it made.
 */
final class ReproRun {

    final Application app = RuntimeEnvironment.getApplication();
    final String token = app.getString(jp.co.cyrevel.man.ga.R.string.repro_token);
    private final Set<File> seen = new HashSet<>();
    File lastSession;

    ReproRun(ReproConfigServer server) throws Exception {
        Repro.setup(app, token);
        ReproConfig.endpoints.setInsightConfUrl(server.configUrl());
        // The activities' task (id 0 under Robolectric) belongs to this app, as on a device.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.id = 0;
        shadowOf(task).setTaskInfo(info);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setAppTasks(Collections.singletonList(task));
        seen.addAll(sessionFiles());
    }

    /**
     * The app's first activity comes to the front; returns once the session is active.
     */
    ActivityController<Activity> foreground() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        waitFor(() -> Session.getState() == Session.SessionState.ACTIVE);
        return activity;
    }

    /**
     * The app goes to the background; returns the session file it archived.
     */
    JSONObject background(ActivityController<Activity> activity) throws Exception {
        activity.pause().stop();
        return archivedSession();
    }

    JSONObject archivedSession() throws Exception {
        File file = waitFor(() -> {
            if (!Session.isInactive()) {
                return null;
            }
            for (File f : sessionFiles()) {
                if (seen.add(f)) {
                    return f;
                }
            }
            return null;
        });
        lastSession = file;
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * The messages of the log file archived beside the last session file.
     */
    List<String> log() throws Exception {
        String base = lastSession.getName().replaceFirst("\\.json$", "");
        // "_assert_failed" joins the name after a failed internal check.
        File[] logs = lastSession.getParentFile().listFiles((d, name) -> name.startsWith(base) && name.endsWith(".log.gz"));
        try (InputStream in = new GZIPInputStream(new FileInputStream(logs[0]))) {
            JSONArray lines = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("logs");
            List<String> messages = new ArrayList<>();
            for (int i = 0; i < lines.length(); i++) {
                messages.add(lines.getJSONObject(i).optString("m"));
            }
            return messages;
        }
    }

    static List<String> names(JSONArray events) throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            names.add(events.getJSONObject(i).optString("name", events.getJSONObject(i).optString("id")));
        }
        return names;
    }

    /**
     * The texts on the activity's screen.
     */
    static List<String> texts(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private List<File> sessionFiles() {
        List<File> files = new ArrayList<>();
        File[] dirs = new File(app.getFilesDir(), "io.repro.android/sessions").listFiles(File::isDirectory);
        for (File dir : dirs == null ? new File[0] : dirs) {
            Collections.addAll(files, dir.listFiles((d, name) -> name.endsWith(".json")));
        }
        return files;
    }

    static <T> T waitFor(Callable<T> condition) throws Exception {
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
