package com.amoad;

/**
 * 広告取得の結果です。
 */
public enum AdResult {
    /** 広告あり */
    Success,
    /** 配信する広告がない */
    Empty,
    /** 取得に失敗した (AMoAdError に理由) */
    Failure
}
