/*
 * Builds the cross-wall request and shows it full screen in a WebView. show sets the content view,
 * then hands the action to CrossWallLoadTask on a background thread, which sends a RequestTask and
 * posts CrossWallUrlLoader to the main thread to load the URL from getUrl. buildParams picks the
 * campaign IDs sent with the request.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CrossWallAction extends AbstractRequest implements Launchable {

    /**
     * Package-visible so CrossWallLoadTask can read it when building RequestParams.
     */
    final Bundle params;

    public CrossWallAction(Bundle params) {
        super(RequestType.REWARD_CROSSWALL_XI, "xi");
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
        // Chooses up to two distinct campaigns at random: each pick is removed from the list, so
        // the second cannot repeat the first. With [a, b, c] the result might be "c-a"; with one
        // entry it is that entry alone, and with none it is the empty string.
        CampaignProvider prov = new CampaignProvider(ctx);
        List campaigns = prov.getCampaigns();
        String campaignIds = "";
        if (campaigns.size() > 0) {
            Random rnd = new Random();
            campaignIds = (String) campaigns.remove(rnd.nextInt(campaigns.size()));
            if (campaigns.size() > 0) {
                campaignIds = campaignIds + "-" + (String) campaigns.remove(rnd.nextInt(campaigns.size()));
            }
        }
        paramMap.put("campaign_id", campaignIds);
        return paramMap;
    }

    @Override
    public final void show(Activity activity) {
        FrameLayout layout = new FrameLayout(activity);
        WebView webView = new SdkWebView(activity);
        webView.setWebViewClient(new SdkWebViewClient(activity));
        layout.addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        activity.setContentView(layout);

        // A new single-thread executor is made for each show and shut down once the task is queued.
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(new CrossWallLoadTask(this, activity, webView));
        exec.shutdown();
    }

    @Override
    public final boolean isValid() {
        // Only cross_media_id is required; the campaign list used by buildParams is not checked
        // here.
        if (params == null) {
            Log.e("appdriver-log", "no enough parameters");
            return false;
        }

        boolean result = true;
        if (params.getInt("cross_media_id") <= 0) {
            Log.e("appdriver-log", "media ID is need");
            result = false;
        }
        return result;
    }

}
