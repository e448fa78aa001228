package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import io.repro.android.server.ReproConfigServer;
import io.repro.android.server.StorageServer;
import io.repro.android.util.AwsSigner;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The uploader PUTs the oldest session's files, its session file last, then the crash files,
 * SigV4-signed, to the storage setting's server, and deletes each after it is stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "io.repro.android")
public class ReproUploadTest {

    /** The GET example of the SigV4 documentation of S3 (header form). */
    @Test
    public void signsTheDocumentedRequest() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Host", "examplebucket.s3.amazonaws.com");
        headers.put("Range", "bytes=0-9");
        headers.put("x-amz-content-sha256", "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855");
        headers.put("x-amz-date", "20130524T000000Z");
        String authorization = new AwsSigner("AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY")
                .sign("us-east-1", "s3", "GET", "/test.txt", headers, "20130524T000000Z",
                        "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855");
        assertEquals("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request, "
                + "SignedHeaders=host;range;x-amz-content-sha256;x-amz-date, "
                + "Signature=f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41", authorization);
    }

    @Test
    public void sessionFilesThenCrashFilesAreStoredAndDeleted() throws Exception {
        try (ReproConfigServer server = new ReproConfigServer(0); StorageServer storage = new StorageServer(0)) {
            ReproRun run = new ReproRun(server);
            ReproConfig.serverSettings.setStorageUrl(storage.url());
            ActivityController<Activity> activity = run.foreground();
            Repro.track("uploaded");
            run.background(activity);
            File session = run.lastSession;
            // the next session makes this one no longer the latest, whose files may be unfinished
            activity.restart().resume();
            ReproRun.waitFor(() -> Session.getState() == Session.SessionState.ACTIVE);
            // a crash file whose name gives no upload directory comes before a good one
            File crashes = new File(AppUtils.getCrashReportDir(), "20200131000000000");
            assertTrue(crashes.mkdirs());
            File bad = new File(crashes, "null.crash");
            File good = new File(crashes, "1_device_20200131000000000.crash");
            for (File f : new File[]{bad, good}) {
                try (FileWriter w = new FileWriter(f)) {
                    w.write("{\"type\":\"exception\"}");
                }
            }

            // every second, as after going to the background
            Uploader.startFasterUploads();
            ReproRun.waitFor(() -> storage.paths().stream().anyMatch(p -> p.endsWith(good.getName())));

            List<String> paths = storage.paths();
            assertEquals(storage.refusals().toString(), 0, storage.refusals().size());
            int log = indexOf(paths, "/repro-sdk-log/v1/android/");
            int sessionFile = indexOf(paths, "/repro-data-source/" + session.getName());
            int crash = indexOf(paths, "/repro-sdk-log/crash_report/dt=2020-01-31/" + good.getName());
            assertTrue(paths.toString(), log >= 0 && log < sessionFile && sessionFile < crash);
            assertTrue(new String(storage.file(paths.get(sessionFile)), "UTF-8").contains("uploaded"));
            assertFalse(session.getParentFile().exists());
            ReproRun.waitFor(() -> !bad.exists() && !good.exists());
            run.background(activity);
        }
    }

    private static int indexOf(List<String> paths, String part) {
        for (int i = 0; i < paths.size(); i++) {
            if (paths.get(i).contains(part)) {
                return i;
            }
        }
        return -1;
    }
}
