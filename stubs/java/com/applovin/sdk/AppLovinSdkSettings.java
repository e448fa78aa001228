/*
 * Stand-in for AppLovin's AppLovinSdkSettings (AppLovin SDK, not served): the test-ads and
 * verbose-logging switches, kept for the stand-in SDK.
 */
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean testAdsEnabled;
    private boolean verboseLogging;

    public void setTestAdsEnabled(boolean testAdsEnabled) {
        this.testAdsEnabled = testAdsEnabled;
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }
}
