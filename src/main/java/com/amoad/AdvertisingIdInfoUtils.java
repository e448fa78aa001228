package com.amoad;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

/**
 * 広告 ID を取得します。取得できない場合は端末ごとに保存した UUID を返します。
 */
final class AdvertisingIdInfoUtils {

    static final String TYPE_ADVERTISING_ID = "adid";
    static final String TYPE_UUID = "uuid";

    private static final String TAG = "AdvertisingIdInfoUtils";
    private static final String PREFS = "com.amoad.sdk";
    private static final String KEY_UUID = "uuid";

    private AdvertisingIdInfoUtils() {
    }

    /**
     * 通信を伴うため UI スレッドからは呼ばないでください。
     */
    static Data getAdvertisingIdInfoOrUuidInfo(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info != null && info.getId() != null) {
                return new Data(TYPE_ADVERTISING_ID, info.getId(), info.isLimitAdTrackingEnabled());
            }
        } catch (Exception e) {
            Logger.w(TAG, e);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return new Data(TYPE_UUID, uuid, false);
    }

    /** 取得結果 (AMoAdIdfa と同じ中身) */
    static final class Data extends AMoAdIdfa {

        Data(String type, String uid, boolean optout) {
            super(type, uid, optout);
        }

    }

}
