package com.amoad;

/**
 * 広告取得に失敗した理由です。
 */
public enum AMoAdError {
    /** 配信元の URL が設定されていない */
    NoAdServer,
    /** 通信エラー (タイムアウトを含む) */
    NetworkError,
    /** 配信元がエラーを返した */
    ServerError
}
