/*
 * Pairs a weakly held video view with the URL it should play and a load listener, and ranks how
 * visible that view is. The constructor tags the view with the URL. A later info for the same view
 * overwrites that tag, so this one stops matching in hitUrl.
 */
package com.amoad;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import java.lang.ref.WeakReference;

class VideoLoadInfo {

    final WeakReference<View> mRef;
    final AMoAdNativeInfo.VideoLoadListener mListener;
    final String mUrl;

    VideoLoadInfo(View videoPlayer, String url, AMoAdNativeInfo.VideoLoadListener listener) {
        if (videoPlayer != null) {
            videoPlayer.setTag(Integer.MAX_VALUE, url);
        }
        mRef = new WeakReference<View>(videoPlayer);
        mUrl = url;
        mListener = listener;
    }

    int getViewPriority() {
        try {
            View videoPlayer = mRef.get();
            if (videoPlayer != null && hitUrl()) {
                // 3 when the view is shown with its top-left corner inside the visible frame, 2
                // when it is shown elsewhere, and 1 when it is not shown. A missing view, a
                // mismatched tag or any exception gives 0.
                return videoPlayer.isShown() ? hitScreen() ? 3 : 2 : 1;
            }
        }
        catch (Exception ignored) {
        }
        return 0;
    }

    boolean hitUrl() {
        View videoPlayer = mRef.get();
        if (videoPlayer != null) {
            return TextUtils.equals(videoPlayer.getTag(Integer.MAX_VALUE).toString(), mUrl);
        }
        else {
            return mListener != null;
        }
    }

    private boolean hitScreen() {
        View videoPlayer = mRef.get();
        if (videoPlayer != null) {
            int[] location = new int[2];
            videoPlayer.getLocationInWindow(location);
            Rect screen = new Rect();
            videoPlayer.getWindowVisibleDisplayFrame(screen);
            return screen.contains(location[0], location[1]);
        }
        return false;
    }
}
