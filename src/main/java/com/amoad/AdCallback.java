package com.amoad;

/**
 * AMoAdView の広告取得の結果を UI スレッドで受け取ります。
 */
public interface AdCallback {

    void didReceiveAd();

    void didReceiveEmptyAd();

    void didFailToReceiveAdWithError();

}
