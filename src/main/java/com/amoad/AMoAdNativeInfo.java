package com.amoad;

/**
 * ネイティブ広告の情報です。
 */
public final class AMoAdNativeInfo {

    private AMoAdNativeInfo() {
    }

    /** 動画の読み込みを待つリスナー (VideoLoadInfo が保持します) */
    public interface VideoLoadListener {
    }

}
