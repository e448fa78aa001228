package com.amoad;

/**
 * 広告 ID (または UUID) とその種類、オプトアウトの有無です。
 */
class AMoAdIdfa {

    private final String mType;
    private final String mUid;
    private final boolean mOptout;

    AMoAdIdfa(String type, String uid, boolean optout) {
        mType = type;
        mUid = uid;
        mOptout = optout;
    }

    String getType() {
        return mType;
    }

    String getUid() {
        return mUid;
    }

    boolean isOptout() {
        return mOptout;
    }

}
