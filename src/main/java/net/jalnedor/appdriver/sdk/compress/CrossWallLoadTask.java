/*
 * Background step for the cross wall: sends the request built from the action's params, then posts
 * a CrossWallUrlLoader to the main looper so the WebView is touched only on the main thread.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

final class CrossWallLoadTask implements Runnable {

    final CrossWallAction action;
    final Activity activity;
    final WebView webView;

    CrossWallLoadTask(CrossWallAction action, Activity activity, WebView webView) {
        this.action = action;
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public final void run() {
        RequestParams reqParams = new RequestParams(action.params);
        new RequestTask(activity, reqParams).send();
        // WebView に URL を読み込ませる
        // メインスレッドに戻す
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new CrossWallUrlLoader(this));
    }
}
