/*
 * Builds the interstitial request and shows it as a dialog over a BaseRewardActivity. buildParams
 * adds one random campaign and a size scaled from the caller's width or height, show builds a
 * transparent WebView inside an SdkDialogFragment and starts InterstitialLoadTask off the main
 * thread, and isValid requires a positive cross_media_id plus an exact orientation string.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.jalnedor.appdriver.sdk.ADAService;

public final class InterstitialAction extends AbstractRequest implements Launchable {
	
	/**
	 * Read by InterstitialLoadTask to build the RequestParams it sends.
	 */
	Bundle params = null;

	public InterstitialAction(Bundle params) {
		super(RequestType.REWARD_INTERSTATIAL_SI, "si");
		this.params = params;
	}

	@Override
	protected final String getApiVersion() {
		return "3.0";
	}

	@Override
	protected final String getPath(Context ctx) throws SdkException {
		return getBaseUrl(ctx);
	}

	@Override
	protected final Map buildParams(Context ctx) {
		SortedMap paramMap = new TreeMap();
		paramMap.put("cross_media_id", String.valueOf(params.getInt("cross_media_id")));
		paramMap.put("dialog", "1");
		if (params.getString("identifier") != null) {
			paramMap.put("identifier", params.getString("identifier"));
		}
		CampaignProvider prov = new CampaignProvider(ctx);
		List<String> campaigns = prov.getCampaigns();
		String campaignId = "";
		// Unlike the cross wall, one campaign is read with get, so the list is left as it was; an
		// empty list leaves campaignId empty and the key is omitted.
		if (campaigns.size() > 0) {
			Random rnd = new Random();
			int cid = rnd.nextInt(campaigns.size());
			campaignId = campaigns.get(cid);
		}

		if (campaignId != null && !"".equals(campaignId)) {
			paramMap.put("campaign_id", campaignId);
		}
		
		// Orientation goes through CampaignProvider.encode before the comparisons below, so the
		// constants match only if encoding leaves those words unchanged.
		String orientation = CampaignProvider.encode(params.getString("orientation"));
		paramMap.put("orientation", orientation);
		int width = params.getInt("width");
		int height = params.getInt("height");
		String androidOS = Build.VERSION.RELEASE;
		
		if (ADAService.REWARD_LANDSCAPE.equals(orientation)) {
			// 縦横の比率
			double value = 0.55;
			
			// Height 1000 gives 550; on a release starting "4.4" it is sent as 1000 * 0.80, a
			// double printed as "800.0". A height below 2, including a missing key, truncates to 0
			// and no height key is sent.
			int windowHeight = (int)(height*value);
			if(windowHeight != 0) {
				if (androidOS.startsWith("4.4")) {
					value = 0.80;
					paramMap.put("height", String.valueOf(height*value));
				} else {
					paramMap.put("height", String.valueOf(windowHeight));
				}
			}
			
		} else if (ADAService.REWARD_PORTRAIT.equals(orientation)) {
			// 縦横の比率
			double value = 0.55;
			
			// Width 720 gives 396; a width of 0 or 1, including a missing key, sends no width.
			int windowWidth = (int)(width*value);
			if(windowWidth != 0) {
				paramMap.put("width", String.valueOf(windowWidth));
			}
		}
		
		return paramMap;
	}

	@Override
	public final void show(Activity activity) {
		FrameLayout layout = new FrameLayout(activity);
		// Color.alpha(0) evaluates to 0, a fully transparent color, so only the page content is
		// visible.
		layout.setBackgroundColor(Color.alpha(0));
		
		
		WebView webView = new SdkWebView(activity);
		webView.setBackgroundColor(Color.alpha(0));
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		FrameLayout.LayoutParams layoutParams = null;
		String androidOS = Build.VERSION.RELEASE;
		webView.setInitialScale(100);
		if (androidOS.startsWith("3.")) { // for android 3. _ support API 11 or more.
			webView.setInitialScale(1);
		}
		if (androidOS.equals("4.0.3")|| androidOS.equals("4.0.4")) { // for android 4.0.3 / 4.0.4
			webView.setBackgroundColor(Color.DKGRAY);
		}
		webView.setWebViewClient(new InterstitialWebViewClient(this, activity));
		layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		String orientation = CampaignProvider.encode(params.getString("orientation"));
		// Wrap-content, horizontally centred sizing applies only on 3.x releases and on 4.4 in
		// landscape; every other case fills the parent.
		if (androidOS.startsWith("3.") || (androidOS.startsWith("4.4") && ADAService.REWARD_LANDSCAPE.equals(orientation))) {
		    // コンテンツに応じたサイズのダイアログ
			layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_HORIZONTAL);		    
		}
		layout.addView(webView, layoutParams);

		// Throws ClassCastException unless the activity is a BaseRewardActivity, whose support
		// fragment manager hosts the dialog.
		BaseRewardActivity baseActivity = (BaseRewardActivity)activity;  
		FragmentTransaction transaction = baseActivity.getSupportFragmentManager().beginTransaction();
		// Removing any fragment already tagged "dialog" keeps a second show from stacking two
		// dialogs; the transaction then joins the back stack.
		Fragment prev = baseActivity.getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
		    transaction.remove(prev);
		}
		transaction.addToBackStack(null);

		SdkDialogFragment dialogFragment = new SdkDialogFragment();

		Bundle args = new Bundle();

        args.putInt("style", DialogFragment.STYLE_NO_TITLE);
		// The layout is handed over by field, while the arguments bundle carries only the no-title
		// style.
		dialogFragment.layout = layout;
        dialogFragment.setArguments(args);

		dialogFragment.show(transaction, "dialog");

		
		ExecutorService exec = Executors.newSingleThreadExecutor();
		exec.execute(new InterstitialLoadTask(this, activity, webView));
		exec.shutdown();
	}

	@Override
	public final boolean isValid() {
		if (params == null) {
			Log.e("appdriver-log", "no enough parameters");
			return false;
		}

		boolean result = true;
		if (params.getInt("cross_media_id") <= 0) {
			Log.e("appdriver-log", "media ID is need");
			result = false;
		}
		
		// orientationチェック
		String orientation = params.getString("orientation");
		// Null or any string other than the two exact constants fails; the comparison is
		// case-sensitive.
		if (orientation == null
				|| !(orientation.equals(ADAService.REWARD_LANDSCAPE) || orientation
						.equals(ADAService.REWARD_PORTRAIT))) {
			Log.e("appdriver-log", "orientation can not be : " + orientation);
			result = false;
		}
		return result;
	}
}
