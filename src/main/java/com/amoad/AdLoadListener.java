package com.amoad;

/**
 * インタースティシャル広告の読み込み結果を受け取ります。error は失敗時のみ null 以外です。
 */
public interface AdLoadListener {

    void onLoaded(String sid, AdResult result, AMoAdError error);

}
