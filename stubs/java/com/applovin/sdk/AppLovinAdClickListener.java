/*
 * Stand-in for AppLovin's AppLovinAdClickListener (AppLovin SDK, not served): the callbacks its
 * stand-in ads call.
 */
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
