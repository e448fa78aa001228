/*
 * Builds the campaign-detail request and shows its page full screen in a WebView whose client
 * receives this action's params. buildParams sends the media and campaign IDs with optional
 * identifier and individual params, and isValid requires both IDs to be positive.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

@SuppressLint({"SetJavaScriptEnabled"})
public final class RetrieveAction extends AbstractRequest implements Launchable {

	private final Bundle params;

	public RetrieveAction(Bundle params) {
		super(RequestType.REWARD_RETRIEVE_R, "r");
		this.params = params;
	}

	@Override
	protected final String getApiVersion() {
		return "3.1";
	}

	@Override
	protected final String getPath(Context ctx) throws SdkException {
		return getBaseUrl(ctx);
	}

	@Override
	protected final Map buildParams(Context ctx) {
		SortedMap paramMap = new TreeMap();
		paramMap.put("media_id", String.valueOf(params.getInt("media_id")));

		// A null identifier leaves the key out entirely rather than sending an empty value.
		String identifier = params.getString("identifier");
		if (identifier != null) {
			paramMap.put("identifier", identifier);
		}

		paramMap.put("campaign_id", String.valueOf(params.getInt("campaign_id")));

		// Individual params are added only when the key is present and holds a map.
		if( params.containsKey("individual") ){
			HashMap individualParams = (HashMap)params.getSerializable("individual");
			if(individualParams != null){
				paramMap.putAll(prefixParams(individualParams));
			}
		}

		return paramMap;
	}

	@Override
	public final void show(Activity activity) throws SdkException {
		FrameLayout layout = new FrameLayout(activity);
		WebView webView = new SdkWebView(activity);
		webView.setWebViewClient(new SdkWebViewClient(activity, this.params));
		layout.addView(webView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The content view is set before getUrl runs, so if getUrl throws, the activity already
		// shows an empty WebView while the exception propagates.
		activity.setContentView(layout);
		String url = getUrl(activity);
		webView.loadUrl(url);
	}

	@Override
	public final boolean isValid() {
		if (params == null) {
			Log.e("appdriver-log", "no enough parameters");
			return false;
		}

		// Each failing check logs its own message before the combined result is returned.
		boolean result = true;
		if (params.getInt("media_id") <= 0) {
			Log.e("appdriver-log", "media ID is need");
			result = false;
		}
		if (params.getInt("campaign_id") <= 0) {
			Log.e("appdriver-log", "campain ID is need");
			result = false;
		}
		return result;
	}
}
