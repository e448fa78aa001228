/*
 * Builds the index offer-wall request, optionally for a single item, and renders it in a WebView.
 * getLayout creates the layout and starts loading once, caching it in a field, and show installs
 * that cached layout as the activity's content.
 */
package net.jalnedor.appdriver.sdk.compress;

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

public final class OfferWallItemAction extends AbstractRequest implements Launchable {

	private final Bundle params;
	/**
	 * Null until the first successful getLayout; later calls return the same instance, even for a
	 * different activity.
	 */
	private FrameLayout layout;

	public OfferWallItemAction(Bundle params) {
		super(RequestType.REWARD_INDEX_I, "i");
		this.params = params;
	}

	public final FrameLayout getLayout(Activity activity)
			throws SdkException {

		if (layout == null) {
			// The URL is built first: if getUrl throws, no layout is kept and a later call tries again.
			String url = getUrl(activity);
			layout = new FrameLayout(activity);

			WebView webView = new SdkWebView(activity);
			webView.setWebViewClient(new SdkWebViewClient(activity, this.params));
			layout.addView(webView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			webView.loadUrl(url);
		}

		return layout;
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
		// identifier, item_price, item_name and item_image go through CampaignProvider.encode, but
		// item_identifier is added as given.
		paramMap.put("identifier", CampaignProvider.encode(params.getString("identifier")));
		String item_identifier = params.getString("item_identifier");
		// Item fields are sent only for a non-empty item_identifier; with none, the request is a
		// plain index wall.
		if (item_identifier != null && !"".equals(item_identifier)) {
			paramMap.put("item_identifier", item_identifier);
			paramMap.put("item_price", CampaignProvider.encode(String.valueOf(params.getInt("item_price"))));
			paramMap.put("item_name", CampaignProvider.encode(params.getString("item_name")));
			paramMap.put("item_image", CampaignProvider.encode(params.getString("item_image")));
		}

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
		activity.setContentView(getLayout(activity));
	}

	@Override
	public final boolean isValid() {
		if (params == null) {
			Log.e("appdriver-log", "no enough parameters");
			return false;
		}
		boolean result = true;
		if (params.getInt("media_id") <= 0) {
			Log.e("appdriver-log", "media ID is need");
			result = false;
		}
		// The price is checked only with a non-empty item_identifier, the same condition under
		// which buildParams sends item fields; a price of 0 passes.
		if (params.getString("item_identifier") != null) {
			if (params.getString("item_identifier").equals("")) {
				// Identifierなしの場合はチェックしない.
			} else if (params.getInt("item_price") < 0) {
				Log.e("appdriver-log", "item price can not less than 0");
				result = false;
			}
		}
		return result;
	}
}
