/*
 * Stand-in for AppLovin's AppLovinSdk (AppLovin SDK, not served): one SDK instance per SDK key,
 * with no network; the stand-in AppLovinIncentivizedInterstitial loads its ads.
 */
package com.applovin.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdk {
    private static final Map<String, AppLovinSdk> sInstances = new HashMap<>();

    private final AppLovinSdkSettings settings;

    private AppLovinSdk(AppLovinSdkSettings settings) {
        this.settings = settings;
    }

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        AppLovinSdk sdk = sInstances.get(sdkKey);
        if (sdk == null) {
            sdk = new AppLovinSdk(settings);
            sInstances.put(sdkKey, sdk);
        }
        return sdk;
    }
}
