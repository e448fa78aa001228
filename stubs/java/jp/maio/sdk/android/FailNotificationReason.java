/*
 * Stand-in for maio's FailNotificationReason (maio SDK, not served): why a zone failed; the
 * stand-in only reports a video that cannot be played.
 */
package jp.maio.sdk.android;

public enum FailNotificationReason {
    VIDEO
}
