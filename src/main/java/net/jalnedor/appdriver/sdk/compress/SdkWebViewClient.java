package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.os.Bundle;

/**
 * The SDK's WebViewClient as the screens name it: the same client as {@link RewardWebViewClient}
 * (exit command, appdriver(s):// and detect_uri links, tracking pixels when built with args).
 */
public class SdkWebViewClient extends RewardWebViewClient
{
	public SdkWebViewClient(Activity activity)
	{
		super(activity);
	}

	public SdkWebViewClient(Activity activity, Bundle args)
	{
		super(activity, args);
	}
}
