/*
 * Stand-in for Unity Ads' MediationMetaData (Unity Ads 3.x, not served): the mediator's name and
 * version, handed to the stand-in SDK by commit.
 */
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MediationMetaData {
    private static final Map<String, String> sCommitted = new HashMap<>();
    private final Map<String, String> values = new HashMap<>();

    public MediationMetaData(Context context) {
    }

    public void setName(String name) {
        values.put("name", name);
    }

    public void setVersion(String version) {
        values.put("version", version);
    }

    public void commit() {
        synchronized (sCommitted) {
            sCommitted.putAll(values);
        }
    }
}
