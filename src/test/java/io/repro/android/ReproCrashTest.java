package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import io.repro.android.server.ReproConfigServer;
import io.repro.android.server.StorageServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * A crash of an SDK thread (named io.repro*) during a session writes a crash report and the log
 * beside it, uploaded on the next start; other threads' crashes write nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "io.repro.android")
public class ReproCrashTest {

    @Test
    public void sdkThreadCrashIsReportedAndUploadedOnTheNextStart() throws Exception {
        // The default handler is process-wide: the setup wraps an empty one here, so the crash ends
        // only its thread (not the test JVM), and it is put back afterwards.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        Field installed = CrashReporter.class.getDeclaredField("handler");
        installed.setAccessible(true);
        installed.set(null, null);
        Thread.setDefaultUncaughtExceptionHandler(null);
        try (ReproConfigServer server = new ReproConfigServer(0); StorageServer storage = new StorageServer(0)) {
            ReproRun run = new ReproRun(server);
            ActivityController<Activity> activity = run.foreground();
            crash("app worker");
            crash("io.repro.android.Worker");

            File[] reports = AppUtils.getCrashReportDir().listFiles();
            assertEquals(1, reports.length);
            File[] files = reports[0].listFiles();
            File report = files[0].getName().endsWith(".crash") ? files[0] : files[1];
            String key = report.getName().replaceFirst("\\.crash$", "");
            assertEquals(2, files.length);
            File log = files[0] == report ? files[1] : files[0];
            // ("_assert_failed" joins the log's name after a failed internal check)
            assertTrue(log.getName(), log.getName().startsWith(key) && log.getName().endsWith(".log.gz"));
            JSONObject payload = new JSONObject(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
            assertEquals("io.repro.android.Worker", payload.getString("thread_name"));
            assertTrue(payload.getString("stack_trace").contains("IllegalStateException: boom"));
            // the name: app id, device id, 17-digit time; the upload directory is its day
            assertTrue(report.getName(), report.getName().matches("1_.+_\\d{17}\\.crash"));
            String day = key.substring(key.length() - 17, key.length() - 9);
            assertEquals("crash_report/dt=" + day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6) + "/",
                    CrashReporter.directoryFromFileName(report.getName()));
            assertNull(CrashReporter.directoryFromFileName("_device_20200131000000000.crash"));

            ReproConfig.serverSettings.setStorageUrl(storage.url());
            run.background(activity);
            activity.restart().resume();
            ReproRun.waitFor(() -> storage.paths().stream().anyMatch(p -> p.endsWith("/" + report.getName())));
            run.background(activity);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }

    private static void crash(String threadName) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, threadName);
        thread.start();
        thread.join();
    }
}
