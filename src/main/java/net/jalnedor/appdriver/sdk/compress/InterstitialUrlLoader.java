/*
 * Main-thread step that resolves the interstitial URL and loads it into the WebView; an
 * SdkException is logged and nothing is loaded.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.util.Log;

final class InterstitialUrlLoader implements Runnable {

	private InterstitialLoadTask task;

	InterstitialUrlLoader(InterstitialLoadTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		try {
			String url = task.action.getUrl(task.activity);
			task.webView.loadUrl(url);
		} catch (SdkException e) {
			Log.e("appdriver-log", "failed to load cross wall view", e);
		}
	}
}
