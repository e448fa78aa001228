/*
 * Builds a redirector URL from the launch extras plus common and site parameters, turns those
 * parameters and the site key into a query string through CampaignProvider.buildQuery, and loads
 * the result in a full-screen WebView. The same extras bundle is handed to the
 * RewardWebViewClient, so the client can read it and add to it while pages load. isValid is meant
 * to run before show, since the parameter builders read ow_type and media_id without checking
 * them.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Redirector.
 *
 */
public final class RedirectReward extends AbstractRequest implements Launchable
{
	private final Bundle args;
	
	/**
	 * Constructor.
	 * 
	 * @param args 
	 * 		  {@link Bundle} object.
	 */
	public RedirectReward(Bundle args)
	{
		super(RequestType.REWARD_REDIRECT_RD, "rd");
		this.args = args;
	}
	
	/*
	 * @see AbstractRequest#getApiVersion()
	 */
	@Override
	protected final String getApiVersion()
	{
		return "3.1";
	}

	/*
	 * @see AbstractRequest#getPath(Context)
	 */
	@Override
	protected final String getPath(Context context)
			throws SdkException
	{
		return this.getBaseUrl(context);
	}
	
	/*
	 * @see AbstractRequest#buildParams(Context)
	 */
	@Override
	protected final Map buildParams(Context context)
	{
		return buildQueryParams();
	}

	/**
	 * Keys come out sorted by the TreeMap. Custom params are added after the fixed three and
	 * individual params last, so a later source replaces an earlier value for the same key. A
	 * media_id missing from the bundle becomes "0", because Bundle.getInt defaults to zero.
	 */
	private SortedMap buildQueryParams()
	{
		SortedMap params = new TreeMap();
		
		params.put("ow_type", args.getString("ow_type"));
		params.put("media_id", String.valueOf(args.getInt("media_id")));
		params.put("identifier", CampaignProvider.nullToEmpty(args.getString("identifier")));
		
		if (args.containsKey("params"))
		{
			HashMap customParams = (HashMap) args.getSerializable("params");
			if (customParams != null)
			{
				params.putAll(copyNonEmpty(customParams));
			}
		}
		
		// Individual params
		if (args.containsKey("individual"))
		{
			HashMap individual = (HashMap) args.getSerializable("individual");
			if (individual != null)
			{
				params.putAll(this.prefixParams(individual));
			}
		}
		
		return params;
	}
	
	/**
	 * Keeps only entries whose key and value are both non-null and non-empty; for example
	 * {"a":"1","b":"","":"x"} yields {"a":"1"}. Every entry is read as a string pair.
	 */
	private static HashMap copyNonEmpty(HashMap src)
	{
		HashMap dest = new HashMap();
		for (Object entryObject : src.entrySet())
		{
			Map.Entry<String, String> entry = (Map.Entry<String, String>) entryObject;
			
			String key = entry.getKey();
			String value = entry.getValue();
			
			if (key != null &&
				value != null &&
				!"".equals(key) &&
				!"".equals(value))
			{
				dest.put(key, value);
			}
		}
		return dest;
	}
	
	/*
	 * @see Launchable#show(Activity)
	 */
	@Override
	public final void show(Activity activity) throws SdkException
	{
		FrameLayout frame = new FrameLayout(activity);

		// Bind frame layout to WebView object.
		WebView webView = new SdkWebView(activity);
		webView.setWebViewClient(new RewardWebViewClient(activity, args));

		frame.addView(webView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		activity.setContentView(frame);

		String url = buildRedirectUrl(activity);
		webView.loadUrl(url);
	}
	
	private String buildRedirectUrl(Context context)
			throws SdkException
	{
		SdkSettings settings = SdkSettings.getInstance(context);
		
		String baseUrl = this.getBaseUrl(context);
		int siteId = settings.siteId;
		String siteKey = settings.siteKey;
		
		StringBuilder url = new StringBuilder();
		url.append(baseUrl);
		url.append("site/redirector");
		
		// The parameters are built only while the shared map is empty, so a second call reuses the
		// first set instead of adding to it. The order is common params, then site_id, then query
		// params, and each can overwrite the one before.
		if (this.params.size() == 0)
		{
			// Retrieve base parameters
			Map baseParams = this.buildCommonParams(context);
			if (baseParams != null)
			{
				this.params.putAll(baseParams);
			}		

			this.params.put("site_id", String.valueOf(siteId));

			SortedMap queryParams = this.buildQueryParams();
			
			this.params.putAll(queryParams);
			
		}

		String queryString = null;
		
		try 
		{
			queryString = CampaignProvider.buildQuery(this.params, siteKey);
		} 
		catch (UnsupportedEncodingException e) 
		{
			Log.e("appdriver-log", "Failed to make redirect url", e);
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e("appdriver-log", "Failed to make redirect url", e);
		}
		
		// If encoding or the algorithm lookup fails, the URL is still returned, just without a
		// query string.
		if (queryString != null)
		{
			url.append("?");
			url.append(queryString);	
		}
		
		return url.toString();
	}
	
	/*
	 * @see Launchable#isValid()
	 */
	@Override
	public final boolean isValid()
	{
		String errMsg = null;
		
		if (args != null)
		{
			boolean typeValid = true;
			if (!(args.getString("ow_type") != null && !args.getString("ow_type").equals("")))
			{
				Log.e("appdriver-log", "offerwall type is need");
				typeValid = false;
			}
			
			// A missing ow_type is only logged and remembered, so media_id is still checked. For
			// example, ow_type "" with media_id 7 returns false, and ow_type "wall" with media_id
			// 0 logs the media error and returns false.
			if (args.getInt("media_id") <= 0)
			{
				errMsg = "media ID is need";
			}
			else
			{
				return typeValid;	
			}
		}
		else
		{
			errMsg = "no enough parameters";
		}
		
		if (errMsg != null)
		{
			Log.e("appdriver-log", errMsg);
		}
		
		return false;
	}


}
