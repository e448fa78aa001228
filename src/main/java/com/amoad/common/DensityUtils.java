package com.amoad.common;

import android.content.Context;

/**
 * 画面密度のユーティリティです。
 */
public final class DensityUtils {

    private DensityUtils() {
    }

    /** 論理密度 (mdpi = 1.0, xhdpi = 2.0) */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

}
