package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.webkit.WebView;

/**
 * WebView of the SDK screens, with JavaScript on.
 */
public class SdkWebView extends WebView
{
	public SdkWebView(Activity activity)
	{
		super(activity);
		getSettings().setJavaScriptEnabled(true);
	}
}
