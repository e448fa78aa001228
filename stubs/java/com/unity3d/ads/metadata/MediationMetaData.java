/*
 * Stand-in for Unity Ads' MediationMetaData (Unity Ads 3.x, not served): the mediator's name and
 * version, which the stand-in SDK ignores.
 */
package com.unity3d.ads.metadata;

import android.content.Context;

public class MediationMetaData {

    public MediationMetaData(Context context) {
    }

    public void setName(String name) {
    }

    public void setVersion(String version) {
    }

    public void commit() {
    }
}
