/*
 * Watches WebView traffic for the reward screens. Loads of a tracking image start a background
 * tracking request when the advertised app or URI is present on the device, and special link
 * schemes are sent to outside apps or close the activity. The args bundle is shared with
 * TrackingTask, which reads it on an executor thread after campaign_id has been written into it.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The WebViewClient for SDK.
 *
 */
public class RewardWebViewClient extends WebViewClient
{
	public Activity activity;
	protected Bundle args;
	/**
	 * Created on the first tracking hit and reused for later ones.
	 */
	private ExecutorService executor = null;
	
	/**
	 * Constructor.
	 * 
	 * @param activity 
	 * 		  {@link Activity} object.
	 */
	public RewardWebViewClient(Activity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param activity 
	 * 		  {@link Activity} object.
	 * @param args 
	 * 		  Reward arguments, used for tracking requests.
	 */
	public RewardWebViewClient(Activity activity, Bundle args)
	{
		this.activity = activity;
		this.args = args;
	}

	private void launchUrl(String url)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		try
		{
			activity.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			// No app can handle the URL: the link is dropped, the page stays.
			Log.w("appdriver-log", "no activity for " + url, e);
		}
	}

	/*
	 * @see WebViewClient#onLoadResource(WebView, String)
	 */
	@Override
	public void onLoadResource(
			WebView view,
			String url)
	{
		try
		{
			if (this.args != null)
			{
				final String TRACK_GIF = "track.gif";
				
				if (url.indexOf(TRACK_GIF) != -1)
				{
					Uri uri = Uri.parse(url);
					
					String campaignId = uri.getQueryParameter("campaign_id");
					
					String appPackage = uri.getQueryParameter("package");
					String uriParam = uri.getQueryParameter("uri");
					
					boolean found = false;
					
					// An installed-package check wins over the URI check. With no campaign_id
					// neither check runs and nothing is tracked.
					if (campaignId != null && !"".equals(campaignId))
					{
						if (appPackage != null && !"".equals(appPackage))
						{
							found = CampaignProvider.isAppInstalled(this.activity, appPackage.toString());
						}
						else if (uriParam != null && !"".equals(uriParam))
						{
							found = CampaignProvider.canHandleUri(this.activity, uriParam.toString());
						}
					}
					
					if (found)
					{
						// A non-numeric campaign_id throws here and is swallowed by the catch
						// below, so no task starts.
						args.putInt("campaign_id", Integer.parseInt(campaignId));
						
						// Start tracking task
						if (this.executor == null)
						{
							this.executor = Executors.newCachedThreadPool();
						}
						
						this.executor.execute(new TrackingTask(this));
					}
				}
			}
		}
		catch (Throwable e)
		{
			Log.e("appdriver-log", "SDK internal error", e);
		}
	}

	/*
	 * @see WebViewClient#shouldOverrideUrlLoading(WebView, String)
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if (url != null)
		{
			Uri uri = Uri.parse(url);
			
			String handler = uri.getQueryParameter("handler");
			
			if (url.equals("command://exit"))
			{
				activity.finish();
				return true;
			}
			else if (url.startsWith("appdriver://"))
			{
				launchUrl(url.replace("appdriver://", "http://"));
				return true;
			}
			else if (url.startsWith("appdrivers://"))
			{
				launchUrl(url.replace("appdrivers://", "https://"));
				return true;
			}
			else if (handler != null && handler.equals("internal:detect_uri"))
			{
				launchUrl(url);
				return true;
			}
		}
		
		return false;
	}

}
