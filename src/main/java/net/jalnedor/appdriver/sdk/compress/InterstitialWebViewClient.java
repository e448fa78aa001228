package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

final class InterstitialWebViewClient extends SdkWebViewClient {

	public InterstitialWebViewClient(InterstitialAction action, Activity activity) {
		super(activity);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The superclass handler runs first for every URL, so its effects apply even when the
		// scheme check then finishes the activity.
		boolean handled = super.shouldOverrideUrlLoading(view, url);
		if (url.startsWith("appdriver://") || url.startsWith("appdrivers://")) {
		    // appdriver:// で始まる場合はここで消す.
			activity.finish();
			return true;
		}
		return handled;
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		view.setVisibility(View.VISIBLE);
	}
}
