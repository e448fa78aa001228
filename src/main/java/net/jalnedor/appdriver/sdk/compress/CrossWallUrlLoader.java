/*
 * Runs on the main thread, resolving the action's URL and loading it into the task's WebView; a
 * failed URL lookup is only logged.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.util.Log;

final class CrossWallUrlLoader implements Runnable {

	private CrossWallLoadTask task;

	CrossWallUrlLoader(CrossWallLoadTask task) {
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
