/*
 * Stand-in for AppLovin's AppLovinSdk (AppLovin SDK, not served): one SDK instance for every SDK
 * key, with no network; the stand-in AppLovinIncentivizedInterstitial loads its ads.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static final AppLovinSdk sInstance = new AppLovinSdk();

    private AppLovinSdk() {
    }

    public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        return sInstance;
    }
}
