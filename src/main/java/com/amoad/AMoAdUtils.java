package com.amoad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * SDK 内部のユーティリティです。
 */
final class AMoAdUtils {

    private static final String TAG = "AMoAdUtils";

    private AMoAdUtils() {
    }

    /**
     * ビューの面積のうち画面に見えている割合 (0.0 - 1.0) です。表示されていなければ 0 です。
     */
    static float calcInViewRate(View view) {
        int area = view.getWidth() * view.getHeight();
        if (area <= 0 || !view.isShown() || view.getWindowVisibility() != View.VISIBLE) {
            return 0f;
        }
        Rect rect = new Rect();
        if (!getLocalVisibleRect(view, rect)) {
            return 0f;
        }
        return (float) (rect.width() * rect.height()) / area;
    }

    /** ビュー座標での見えている範囲。全く見えていなければ false */
    static boolean getLocalVisibleRect(View view, Rect outRect) {
        return view.getLocalVisibleRect(outRect);
    }

    /** URL エンコード。null は空文字です。 */
    static String encode(String value, String charset) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
            Logger.w(TAG, e);
            return value;
        }
    }

    static void openUrlWithBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, e);
        }
    }

}
