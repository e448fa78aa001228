/*
 * Stand-in for AppLovin's AppLovinAdLoadListener (AppLovin SDK, not served): the callbacks its
 * stand-in ads call.
 */
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);
    void failedToReceiveAd(int errorCode);
}
