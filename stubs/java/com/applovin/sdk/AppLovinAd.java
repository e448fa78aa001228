/*
 * Stand-in for AppLovin's AppLovinAd (AppLovin SDK, not served): one loaded ad of the stand-in
 * SDK.
 */
package com.applovin.sdk;

public class AppLovinAd {
}
