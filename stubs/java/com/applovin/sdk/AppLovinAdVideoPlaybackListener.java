/*
 * Stand-in for AppLovin's AppLovinAdVideoPlaybackListener (AppLovin SDK, not served): the callbacks its
 * stand-in ads call.
 */
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
    void videoPlaybackBegan(AppLovinAd ad);
    void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
