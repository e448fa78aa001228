/*
 * Stand-in for AppLovin's AppLovinAdDisplayListener (AppLovin SDK, not served): the callbacks its
 * stand-in ads call.
 */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);
    void adHidden(AppLovinAd ad);
}
