/*
 * Uploads recorded session files (movies, event and session JSON, gz logs) and crash reports from
 * on-device directories, one file per timer tick. Either of two timers calls uploadNext. It
 * refills the shared fileList from the oldest session directory, falls back to crash directories,
 * then uploads the head of the list. uploadFile blocks until the S3Uploader callback fires. On
 * success and some failures it calls discardFile, which pops the list head and deletes the file,
 * so the head must always be the file being uploaded. Starting either timer cancels the other. The
 * faster one gives up after 300 ticks or once both directories are empty.
 */
package io.repro.android;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * All state is static and shared by the timer threads; each of the three locks guards a different
 * part: timer fields, the queued list, and the upload step.
 */
final class Uploader {
    private static final int DIRECTORY_SIZE_LIMIT = 5;
    /**
     * A byte count compared with File.length(); 104857600 is 100 * 1024 * 1024, so the MB figure
     * logged for a rejected movie is above 100.
     */
    private static final long MOVIE_SIZE_LIMIT = 104857600L;

    private static Timer fasterTimer;
    private static Timer slowerTimer;
    /**
     * Queue for the current session or crash directory, replaced wholesale by setFileList and
     * shrunk only from index 0 by discardFile.
     */
    private static List<File> fileList = new ArrayList<>();
    private static final Object timerLock = new Object();
    private static final Object fileListLock = new Object();
    /**
     * Held for a whole uploadNext call, including the blocking wait in uploadFile, so only one
     * upload is in flight even if both timers tick.
     */
    private static final Object uploadLock = new Object();

    /**
     * Returns the uploadable files of one session directory and deletes unusable ones. An empty
     * directory is deleted unless it is the latest one, which may still be recording. For the
     * latest session, writable files are treated as still being written and skipped.
     */
    private static List<File> listSessionFiles(File sessionDir, boolean isLatest) {
        List<File> files = new ArrayList<>();
        List<File> fileList = AppUtils.listFilesRecursively(sessionDir);
        if (fileList == null || fileList.size() == 0) {
            if (!isLatest) {
                Logger.logDebug("Remove invalid session directory: " + sessionDir.getPath());
                AppUtils.deleteRecursively(sessionDir);
            }

            return files;
        }

        boolean isWritableMovieExists = false;
        // Holds one non-movie-event JSON; if there are several, the last in listing order is the
        // one kept.
        File additionalJsonFile = null;
        for (File file: fileList) {
            String ext = getExtension(file);

            // If latest session, ignore files in writable state
            if (isLatest && file.canWrite()) {
                // A writable movie in the latest session also holds back that session's JSON,
                // checked after the loop.
                if (ext.equals("mp4")) {
                    isWritableMovieExists = true;
                }
                continue;
            }

            switch (ext) {
                case "mp4":
                case "gz":
                    files.add(file);
                    break;
                case "json":
                    if (isMovieEventFile(file)) {
                        files.add(file);
                    } else {
                        additionalJsonFile = file;
                    }
                    break;
                // Any other extension is deleted at once, so it never reaches the queue.
                default:
                    AppUtils.deleteRecursively(file);
                    break;
            }
        }
        // The session JSON is appended last, after movies and logs, so the files it goes with are
        // uploaded first; an unparsable one is deleted instead.
        if (!isWritableMovieExists && additionalJsonFile != null) {
            if (isValidJsonFile(additionalJsonFile)) {
                files.add(additionalJsonFile);
            } else {
                AppUtils.deleteRecursively(additionalJsonFile);
            }
        }

        return files;
    }

    /**
     * Cancels both timers, then runs a task at once and every 1000 ms. attempt belongs to this
     * task instance, so each call restarts the count at zero.
     */
    static void startFasterUploads() {
        synchronized (timerLock) {
            Logger.logDebug("Faster upload interval");
            if (fasterTimer != null) {
                fasterTimer.cancel();
            }
            if (slowerTimer != null) {
                slowerTimer.cancel();
            }

            try {
                fasterTimer = new Timer("io.repro.android.Uploader#faster");
                fasterTimer.schedule(new TimerTask() {
                    private int attempt = 0;

                    @Override
                    public void run() {
                        // attempt counts only ticks that called uploadNext; at one tick per
                        // second, 300 attempts is about five minutes.
                        if (shouldRetry(attempt, hasSessionFiles(), hasCrashFiles())) {
                            uploadNext();
                            ++attempt;
                        } else {
                            // Stops itself once nothing is left or the limit is hit; no slower
                            // timer is started here.
                            stopFasterTimer();
                        }
                    }
                }, 0, 1000);
            } catch (java.lang.InternalError e) {}
        }
    }

    private static void setFileList(List<File> files) {
        synchronized (fileListLock) {
            fileList = files;
        }
    }

    /**
     * True only when the stream parses to a non-null JSONObject; any exception is reported and
     * gives false, which listSessionFiles answers by deleting the file.
     */
    public static boolean isValidJsonFile(File file) {
        JSONObject jsonObject;
        try {
            jsonObject = AppUtils.readJsonObject(new FileInputStream(file));
        } catch (Exception e) {
            Assertions.reportError("Failed to load json: " + file.getName());
            return false;
        }

        return jsonObject != null;
    }

    /**
     * Nulling the field lets a later start skip cancelling it again; purge drops the cancelled
     * tasks from the timer's queue.
     */
    static void stopFasterTimer() {
        synchronized (timerLock) {
            if (fasterTimer != null) {
                fasterTimer.cancel();
                fasterTimer.purge();
                fasterTimer = null;
                Logger.logDebug("Stop faster timer");
            }
        }
    }

    private static boolean shouldRetry(int attempt, boolean sessionFilesExist, boolean crashFilesExist) {
        // Example: attempt 299 with session files gives true; attempt 300 gives false even with
        // files left.
        return (sessionFilesExist || crashFilesExist) && attempt < 300;  // retry for 5min
    }

    /**
     * Same role as listSessionFiles for one crash directory, but with no latest or writable check:
     * every crash and gz file is queued and everything else is deleted.
     */
    private static List<File> listCrashReports(File crashDir) {
        List<File> files = new ArrayList<>();

        List<File> fileList = AppUtils.listFilesRecursively(crashDir);
        if (fileList == null || fileList.size() == 0) {
            Logger.logDebug("Remove empty crash report directory: " + crashDir.getPath());
            AppUtils.deleteRecursively(crashDir);
            return files;
        }

        for (File file: fileList) {
            String ext = getExtension(file);
            switch (ext) {
                case "crash":
                case "gz":
                    files.add(file);
                    break;
                default:
                    AppUtils.deleteRecursively(file);
                    break;
            }
        }

        return files;
    }

    /**
     * Ticks every 10 seconds with no attempt limit or emptiness check, until startFasterUploads
     * cancels it.
     */
    static void startSlowerUploads() {
        synchronized (timerLock) {
            Logger.logDebug("Slower upload interval");
            if (slowerTimer != null) {
                slowerTimer.cancel();
            }
            if (fasterTimer != null) {
                fasterTimer.cancel();
            }

            try {
                slowerTimer = new Timer("io.repro.android.Uploader#slower");
                slowerTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        uploadNext();
                    }
                }, 0, 10 * 1000);
            } catch (java.lang.InternalError e) {}
        }
    }

    /**
     * Entries are sorted by path name, and the first ones are treated as oldest. Example: seven
     * entries delete indices 0 and 1, leaving the last five.
     */
    static void deleteOldSessions() {
        File dir = AppUtils.getSessionDir();
        if (dir == null) {
            Logger.logDebug("session directory doesn't exist");
            return;
        }
        File[] sessions = dir.listFiles();

        // keep 5 recent session
        if (sessions == null || sessions.length <= DIRECTORY_SIZE_LIMIT) {
            return;
        }

        Arrays.sort(sessions);

        // delete sessions but keep 5 recent
        for (int i = 0; i < sessions.length - DIRECTORY_SIZE_LIMIT; i++) {
            Logger.logDebug("Delete old session: " + sessions[i]);
            AppUtils.deleteRecursively(sessions[i]);
        }
    }

    /**
     * Precondition: file is the current head of fileList, because each discardFile here pops index
     * 0. A missing file is discarded so it can't block the queue. Key and connectivity problems
     * return without discarding, so the same file is tried again on the next tick.
     */
    private static void uploadFile(final File file) {
        if (file == null) {
            return;
        }

        if (!file.exists()) {
            Logger.logDebug("Didn't upload the file because it doesn't exist: " +
                    file.getName());
            discardFile(file);
            return;
        }

        if(ReproConfig.serverSettings.getAccessKeyId().equals("")
                || ReproConfig.serverSettings.getSecretAccessKey().equals("")) {
            Logger.logDebug("Didn't upload the file because AWS key id or access key is invalid");
            return;
        }

        if (!AppUtils.isNetworkConnected()) {
            Logger.logDebug("Didn't upload the file because internet connection is not available");
            return;
        }

        final boolean isMovie = getExtension(file).equals("mp4");
        if (isMovie) {
            // On a disallowed network, a movie is dropped only for store installs; otherwise it
            // stays queued until the network type changes.
            if (!isNetworkAllowed()) {
                Logger.logWarning("Didn't upload the file because current network connectivity is not allowed");
                if (ReproConfig.isInstalledFromStore()) discardFile(file);
                return;
            }

            // MediaPlayer.create returns null when it cannot open the source, which serves as a
            // playability check; the player is released at once because only the check is needed.
            MediaPlayer mp = MediaPlayer.create(AppUtils.getApplication(), Uri.fromFile(file));
            if (mp == null) {
                Logger.logError("Invalid movie: " + file.getPath());
                discardFile(file);
                return;
            }
            mp.release();

            // Size checks come after the playability check, and each failure discards the file so
            // the next one can move up.
            if (file.length() > MOVIE_SIZE_LIMIT) {
                Logger.logDebug("Movie is too big: " +
                        file.length() / 1024 / 1024 + "MB");
                discardFile(file);
                return;
            }
            if (file.length() == 0) {
                Assertions.reportError("The size of the movie is zero");
                discardFile(file);
                return;
            }
        }

        Logger.logInfo("Upload " + file.getName());

        String bucketName = getBucketName(file);
        // An unknown extension gives an empty name; the file stays at the head of the list and is
        // not discarded.
        if (bucketName.isEmpty()) {
            return;
        }

        // A crash file whose name gives no directory can never be uploaded: it is dropped, so it
        // does not block the files after it.
        String keyPrefix = getKeyPrefix(file);
        if (keyPrefix == null) {
            discardFile(file);
            return;
        }

        // The latch makes the upload synchronous, so uploadLock stays held until a callback runs.
        // Without it, the next tick could start while this file's callback has not yet popped the
        // head.
        final CountDownLatch latch = new CountDownLatch(1);
        S3Uploader.upload(file.getAbsolutePath(),
                bucketName,
                keyPrefix,
                ReproConfig.serverSettings.getAccessKeyId(),
                ReproConfig.serverSettings.getSecretAccessKey(),
                new S3Uploader.UploadCallback() {
                    @Override
                    public void onSuccess(InputStream res) {
                        Logger.logInfo("Uploaded " + file.getName());
                        // Success is the normal way a file leaves the queue and the disk.
                        discardFile(file);
                        latch.countDown();
                    }

                    @Override
                    public void onError(String message) {
                        Logger.logError("Failed to upload " + file.getName() + ": " + message);
                        // Other failures leave the file at the head, so it is retried on the next
                        // tick.
                        if (ReproConfig.isInstalledFromStore() && isMovie)
                            discardFile(file);
                        latch.countDown();
                    }
                }
        );
        try {
            // If interrupted, the method returns without the result; the callback can still
            // discard the file later.
            latch.await();
        } catch (InterruptedException e) {
            Assertions.reportErrorWithCause("Failed to await CountDownLatch while uploading", e);
        }
    }

    /**
     * Same rule as deleteOldSessions: sort by name and delete all but the last five, here without
     * logging each one.
     */
    static void deleteOldCrashReports() {
        File dir = AppUtils.getCrashReportDir();
        if (dir == null) {
            Logger.logDebug("crash report directory doesn't exist");
            return;
        }
        File[] crashes = dir.listFiles();

        // keep 5 crashes
        if (crashes == null || crashes.length <= DIRECTORY_SIZE_LIMIT) {
            return;
        }

        Arrays.sort(crashes);

        // delete crashes but keep 5 recent
        for (int i = 0; i < crashes.length - DIRECTORY_SIZE_LIMIT; i++) {
            AppUtils.deleteRecursively(crashes[i]);
        }
    }

    /**
     * Removes index 0 whatever file is passed, so callers must pass the head. Deleting the file
     * happens outside the lock.
     */
    private static void discardFile(File file) {
        boolean isDirExpired = false;
        synchronized (fileListLock) {
            if (fileList == null || fileList.isEmpty()) {
                Assertions.reportError("The fileList dose not contains: " + file.getName());
            } else {
                fileList.remove(0);
            }
        }

        AppUtils.deleteRecursively(file);

        // if session directory is empty after removing a json file, delete the directory as well
        List<File> list = AppUtils.listFilesRecursively(file.getParentFile());
        if ((list == null || list.size() == 0)
                && getExtension(file).equals("json")) {
            isDirExpired = true;
        }
        if (isDirExpired) {
            AppUtils.deleteRecursively(file.getParentFile());
        }
    }

    /**
     * Returns the text after the last dot, or the whole name if there is none: "a.tar.gz" gives
     * "gz", and "README" gives "README", which falls into the default cases elsewhere.
     */
    private static String getExtension(File file) {
        String name = file.getName();
        int pos = name.lastIndexOf(".");
        if (pos != -1) {
            name = name.substring(pos + 1, name.length());
        }
        return name;
    }

    /**
     * Picks the upload destination by file type; movie-event JSON and other JSON go to different
     * destinations.
     */
    private static String getBucketName(File file) {
        String ext = getExtension(file);
        switch (ext) {
            case "json":
                if (isMovieEventFile(file)) {
                    return ReproConfig.serverSettings.getRawClipName();
                } else {
                    return ReproConfig.serverSettings.getDataSourceName();
                }

            case "mp4":
                return ReproConfig.serverSettings.getClipSourceName();
            case "gz":
            case "crash":
                return ReproConfig.serverSettings.getSdkLogName();
            default:
                Assertions.reportError("file name: " + file.getName() + " is invalid file.");
                return "";
        }
    }

    /**
     * Only gz and crash files carry a key prefix taken from their file name; every other file sends
     * an empty one.
     */
    private static String getKeyPrefix(File file) {
        String ext = getExtension(file);
        switch (ext) {
            case "gz":
                return Logger.buildBucketPath(file.getName());
            case "crash":
                return CrashReporter.directoryFromFileName(file.getName());
            default:
                return "";
        }
    }

    /**
     * Returns the shared list itself, not a copy, so later changes by discardFile show through it.
     */
    private static List<File> getFileList() {
        synchronized (fileListLock) {
            return fileList;
        }
    }

    private static boolean isMovieEventFile(File file) {
        // Example: ".../s1/movieEvents/e1.json" matches; ".../s1/session.json" and
        // ".../movieEvents/x/e1.json" do not.
        return file.getAbsolutePath().matches(".*/movieEvents/([^/]+?)\\.json$");
    }

    private static boolean hasSessionFiles() {
        // A missing directory has no files, as in collectNextSessionFiles.
        File dir = AppUtils.getSessionDir();
        File[] files = dir == null ? null : dir.listFiles();
        return files != null && files.length > 0;
    }

    /**
     * Counts any entry, files or directories, so a stray file keeps the faster timer running until
     * attempt 300.
     */
    private static boolean hasCrashFiles() {
        File dir = AppUtils.getCrashReportDir();
        File[] files = dir == null ? null : dir.listFiles();
        return files != null && files.length > 0;
    }

    /**
     * Refills only when the list is empty. Sessions come first; crash reports are used only when
     * no session yields files. The head is uploaded but not removed here.
     */
    private static void uploadNext() {
        synchronized (uploadLock) {
            // get file
            List<File> files = getFileList();
            if (files == null || files.isEmpty()) {
                // check and delete old session
                deleteOldSessions();

                files = collectNextSessionFiles();
                setFileList(files);
            }
            // Reached also when the list was non-empty, in which case this block is skipped.
            if (files.isEmpty()) {
                // check crash reports
                deleteOldCrashReports();

                files = collectNextCrashFiles();
                setFileList(files);
            }
            if (files.isEmpty()) {
                return; // no file to upload
            }

            // Not removed here: only discardFile shrinks the list, so a file whose upload failed
            // stays first.
            File next = files.get(0);

            // upload
            uploadFile(next);
        }
    }

    /**
     * Walks session directories in name order and returns the first non-empty list.
     * listSessionFiles may delete empty older directories along the way.
     */
    private static List<File> collectNextSessionFiles() {
        List<File> files = new ArrayList<>();

        File dir = AppUtils.getSessionDir();
        if (dir == null) {
            Logger.logDebug("session directory doesn't exist");
            return files;
        }
        File[] sessions = dir.listFiles();
        if (sessions == null) {
            return files;
        }
        Arrays.sort(sessions);
        if (sessions.length == 0) {
            return files;
        }

        // get latest session directory
        File latest = sessions[sessions.length - 1];

        for (File session : sessions) {
            if (!session.isDirectory()) {
                continue;
            }
            boolean isLatest = session.equals(latest);
            files = listSessionFiles(session, isLatest);
            if (files.size() > 0) {
                break;
            }
        }

        return files;
    }

    /**
     * Same walk as collectNextSessionFiles over crash directories, with no latest-directory case.
     */
    private static List<File> collectNextCrashFiles() {
        List<File> files = new ArrayList<>();

        File dir = AppUtils.getCrashReportDir();
        if (dir == null) {
            Logger.logDebug("crash report directory doesn't exist");
            return files;
        }
        File[] crashDirs = dir.listFiles();
        if (crashDirs == null) {
            return files;
        }
        Arrays.sort(crashDirs);

        if (crashDirs.length == 0) {
            return files;
        }

        for (File crashDir: crashDirs) {
            if (!crashDir.isDirectory()) {
                continue;
            }
            files = listCrashReports(crashDir);
            if (files.size() > 0) {
                break;
            }
        }

        return files;
    }

    private static boolean isNetworkAllowed() {
        // Allowed only when the device's current network type is in the configured list.
        return ReproConfig.recordingSettings.getAllowNetworkList().contains(DeviceInfo.getInstance().getNetworkType());
    }
}
