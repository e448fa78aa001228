/*
 * Background step for the interstitial: sends a RequestTask built from the action's params, then
 * posts an InterstitialUrlLoader to the main looper, because the WebView must only be used on the
 * main thread.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

final class InterstitialLoadTask implements Runnable {

	final InterstitialAction action;
	final Activity activity;
	final WebView webView;

	InterstitialLoadTask(InterstitialAction action, Activity activity, WebView webView) {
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
		handler.post(new InterstitialUrlLoader(this));
	}
}
