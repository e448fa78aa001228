/*
 * Accumulates SDK metrics in one static state object guarded by the class lock: the last log-write
 * duration, config message and cached-file counts, min, max, sum and count for message-display and
 * image-download delays, and per-outcome counters. summarize turns them into {"int": [{"name":
 * ..., "value": ...}, ...]} and then swaps in a fresh state. Each summary therefore covers only
 * what was recorded since the previous one. Values never set read as -1, and an average with no
 * samples is -1.
 */
package io.repro.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//
// Collects internal metrics and summarizes them as JSON; the counters are reset on each summary.
//
public final class InternalStats {

    /**
     * Overwrites the previous value, so only the last write before a summary is reported.
     */
    public static synchronized void setLastLogWriteDuration(long durationInMilli) {
        internalState.lastTimeConsumedByLogWriteToFile = durationInMilli;
    }

    public static synchronized void setMessageCount(long count) {
        internalState.countOfMessagesInConfig = count;
    }
    public static synchronized void setCachedFileCount(long count) {
        internalState.countOfCachedFilesAfterConfig = count;
    }

    public enum MessageDisplayResult {
        FailedBeforeDownload,
        Cached,
        DownloadSuccess,
        DownloadFailure
    }

    public enum ImageDownloadResult {
        OK,
        Timeout,
        Failed,
        Cancelled
    }

    /**
     * The first sample sets min and max directly, because the -1 sentinel would otherwise always
     * win as the minimum. For example, samples 5, 2 and 9 give min 2, max 9, sum 16 and count 3.
     */
    public static synchronized void recordMessageDisplayDelay(long delaySeconds) {
        if (internalState.messageDisplayDelayCount == 0) {
            internalState.messageDisplayDelayMin = delaySeconds;
            internalState.messageDisplayDelayMax = delaySeconds;
        } else {
            internalState.messageDisplayDelayMin = (internalState.messageDisplayDelayMin > delaySeconds) ? delaySeconds : internalState.messageDisplayDelayMin;
            internalState.messageDisplayDelayMax = (internalState.messageDisplayDelayMax < delaySeconds) ? delaySeconds : internalState.messageDisplayDelayMax;
        }
        internalState.messageDisplayDelaySum += delaySeconds;
        internalState.messageDisplayDelayCount += 1;
    }

    public static synchronized void recordMessageDisplayResult(MessageDisplayResult result) {
        // A null result is ignored and changes no counter.
        if (result == null) return;
        switch (result) {
            case FailedBeforeDownload:
                internalState.messageDisplayResultCountOfFailedBeforeDownload += 1;
                break;
            case Cached:
                internalState.messageDisplayResultCountOfCached += 1;
                break;
            case DownloadSuccess:
                internalState.messageDisplayResultCountOfDownloadSuccess += 1;
                break;
            case DownloadFailure:
                internalState.messageDisplayResultCountOfDownloadFailure += 1;
                break;
        }
    }

    /**
     * Uses the same min, max, sum and count scheme as recordMessageDisplayDelay.
     */
    public static synchronized void recordImageDownloadDelay(long delaySeconds) {
        if (internalState.imageDownloadDelayCount == 0) {
            internalState.imageDownloadDelayMin = delaySeconds;
            internalState.imageDownloadDelayMax = delaySeconds;
        } else {
            internalState.imageDownloadDelayMin = (internalState.imageDownloadDelayMin > delaySeconds) ? delaySeconds : internalState.imageDownloadDelayMin;
            internalState.imageDownloadDelayMax = (internalState.imageDownloadDelayMax < delaySeconds) ? delaySeconds : internalState.imageDownloadDelayMax;
        }
        internalState.imageDownloadDelaySum += delaySeconds;
        internalState.imageDownloadDelayCount += 1;
    }

    public static synchronized void incrementSecondaryUrlSuccess() {
        internalState.countOfImageDownloadSucceededBySecondaryUrl += 1;
    }

    /**
     * Each of the four results increments its own counter.
     */
    public static synchronized void recordImageDownloadResult(ImageDownloadResult result) {
        switch (result) {
            case OK:
                internalState.imageDownloadResultCountOfOK += 1;
                break;
            case Timeout:
                internalState.imageDownloadResultCountOfTimeout += 1;
                break;
            case Failed:
                internalState.imageDownloadResultCountOfFailed += 1;
                break;
            case Cancelled:
                internalState.imageDownloadResultCountOfCancelled += 1;
                break;
        }
    }

    /**
     * Appends one {"name", "value"} object, so the order of calls below fixes the order of the
     * array.
     */
    private static void putCounter(JSONArray ints, String key, long val) throws JSONException {
        JSONObject intAndVal = new JSONObject();
        intAndVal.put("name", key);
        intAndVal.put("value", val);
        ints.put(intAndVal);
    }

    static synchronized JSONObject summarize() {
        JSONObject summary = new JSONObject();
        JSONArray ints = new JSONArray();
        try {
            putCounter(ints, "lastTimeConsumedByLogWriteToFile", internalState.lastTimeConsumedByLogWriteToFile);

            putCounter(ints, "countOfMessagesInConfig", internalState.countOfMessagesInConfig);
            putCounter(ints, "countOfCachedFilesAfterConfig", internalState.countOfCachedFilesAfterConfig);

            putCounter(ints, "messageDisplayDelayMin", internalState.messageDisplayDelayMin);
            putCounter(ints, "messageDisplayDelayMax", internalState.messageDisplayDelayMax);
            // Integer division truncates, so the samples 5, 2 and 9 give 16 / 3 = 5. With no
            // samples the average is -1.
            putCounter(ints, "messageDisplayDelayAvg", (internalState.messageDisplayDelayCount > 0) ? internalState.messageDisplayDelaySum / internalState.messageDisplayDelayCount : -1);
            putCounter(ints, "messageDisplayDelayCount", internalState.messageDisplayDelayCount);

            putCounter(ints, "messageDisplayResultCountOfFailedBeforeDownload", internalState.messageDisplayResultCountOfFailedBeforeDownload);
            putCounter(ints, "messageDisplayResultCountOfCached", internalState.messageDisplayResultCountOfCached);
            putCounter(ints, "messageDisplayResultCountOfDownloadSuccess", internalState.messageDisplayResultCountOfDownloadSuccess);
            putCounter(ints, "messageDisplayResultCountOfDownloadFailure", internalState.messageDisplayResultCountOfDownloadFailure);

            putCounter(ints, "imageDownloadDelayMin", internalState.imageDownloadDelayMin);
            putCounter(ints, "imageDownloadDelayMax", internalState.imageDownloadDelayMax);
            putCounter(ints, "imageDownloadDelayAvg", (internalState.imageDownloadDelayCount > 0) ? internalState.imageDownloadDelaySum / internalState.imageDownloadDelayCount : -1);
            putCounter(ints, "imageDownloadDelayCount", internalState.imageDownloadDelayCount);

            putCounter(ints, "countOfImageDownloadSucceededBySecondaryUrl", internalState.countOfImageDownloadSucceededBySecondaryUrl);

            putCounter(ints, "imageDownloadResultCountOfOK", internalState.imageDownloadResultCountOfOK);
            putCounter(ints, "imageDownloadResultCountOfTimeout", internalState.imageDownloadResultCountOfTimeout);
            putCounter(ints, "imageDownloadResultCountOfFailed", internalState.imageDownloadResultCountOfFailed);
            putCounter(ints, "imageDownloadResultCountOfCancelled", internalState.imageDownloadResultCountOfCancelled);

            // "int" is added only when every counter was written; after a JSONException the
            // summary comes back without it.
            summary.put("int", ints);
        } catch (JSONException e) {
            Assertions.reportErrorWithCause("InternalState.summarize failed", e);
        } finally {
            // Runs in finally, so counters recorded before this call are dropped even when the
            // summary failed.
            internalState = new InternalState();
        }
        return summary;
    }

    /**
     * A field starting at -1 means not set; a field starting at 0 is a plain counter.
     */
    private static final class InternalState {
        long lastTimeConsumedByLogWriteToFile = -1;

        long countOfMessagesInConfig = -1;
        long countOfCachedFilesAfterConfig = -1;

        long messageDisplayDelayMin = -1;
        long messageDisplayDelayMax = -1;
        long messageDisplayDelaySum = 0;
        long messageDisplayDelayCount = 0;

        long messageDisplayResultCountOfFailedBeforeDownload = 0;
        long messageDisplayResultCountOfCached = 0;
        long messageDisplayResultCountOfDownloadSuccess = 0;
        long messageDisplayResultCountOfDownloadFailure = 0;

        long imageDownloadDelayMin = -1;
        long imageDownloadDelayMax = -1;
        long imageDownloadDelaySum = 0;
        long imageDownloadDelayCount = 0;

        long countOfImageDownloadSucceededBySecondaryUrl = 0;

        long imageDownloadResultCountOfOK = 0;
        long imageDownloadResultCountOfTimeout = 0;
        long imageDownloadResultCountOfFailed = 0;
        long imageDownloadResultCountOfCancelled = 0;
    }
    /**
     * Replaced wholesale by summarize rather than reset field by field.
     */
    private static InternalState internalState = new InternalState();
}
