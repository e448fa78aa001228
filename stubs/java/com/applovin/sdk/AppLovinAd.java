/*
 * Stand-in for AppLovin's AppLovinAd (AppLovin SDK, not served): one loaded ad of the stand-in
 * SDK, numbered in the order it was loaded.
 */
package com.applovin.sdk;

public class AppLovinAd {
    private static int sCount;
    private final int number;

    public AppLovinAd() {
        synchronized (AppLovinAd.class) {
            number = ++sCount;
        }
    }

    @Override
    public String toString() {
        return "AppLovinAd#" + number;
    }
}
