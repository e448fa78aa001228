/*
 * Stand-in for Google Mobile Ads' AdSize (play-services-ads, not served): the banner size the app
 * asks for.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
