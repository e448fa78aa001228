/*
 * Stand-in for AppLovin's AppLovinSdkSettings (AppLovin SDK, not served): the test-ads and
 * verbose-logging switches, which the stand-in SDK ignores.
 */
package com.applovin.sdk;

public class AppLovinSdkSettings {

    public void setTestAdsEnabled(boolean testAdsEnabled) {
    }

    public void setVerboseLogging(boolean verboseLogging) {
    }
}
