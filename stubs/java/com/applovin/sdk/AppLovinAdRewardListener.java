/*
 * Stand-in for AppLovin's AppLovinAdRewardListener (AppLovin SDK, not served): the callbacks its
 * stand-in ads call.
 */
package com.applovin.sdk;

import java.util.Map;

public interface AppLovinAdRewardListener {
    void userRewardVerified(AppLovinAd ad, Map<String, String> response);
    void userOverQuota(AppLovinAd ad, Map<String, String> response);
    void userRewardRejected(AppLovinAd ad, Map<String, String> response);
    void validationRequestFailed(AppLovinAd ad, int errorCode);
    void userDeclinedToViewAd(AppLovinAd ad);
}
