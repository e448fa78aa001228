/*
 * Holds the SDK version string in a static field that is not final.
 */
package io.repro.android;

final class SdkInfo {
    static String SDK_VERSION = "3.1.1";
}
