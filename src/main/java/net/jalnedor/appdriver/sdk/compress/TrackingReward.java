/*
 * Builds the parameters of the tracking request sent by TrackingTask from the same extras bundle
 * the redirect used, after RewardWebViewClient has stored the matched campaign_id in it.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Tracking.
 *
 */
public final class TrackingReward extends AbstractRequest 
{
	private final Bundle args;
	
	/**
	 * Constructor.
	 * 
	 * @param args  offerwall control parameters.
	 */
	public TrackingReward(Bundle args)
	{
		super(RequestType.REWARD_SCHEME_TRACKING_N, "n");
		this.args = args;
	}

	/*
	 * @see AbstractRequest#getApiVersion()
	 */
	@Override
	protected final String getApiVersion()
	{
		return "3.2";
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
		// A missing media_id or campaign_id becomes "0" through Bundle.getInt. Individual params
		// are added last, so a same-named key from prefixParams would replace a fixed value.
		SortedMap params = new TreeMap();
		
		params.put("media_id", String.valueOf(args.getInt("media_id")));
		params.put("identifier", CampaignProvider.nullToEmpty(args.getString("identifier")));
		params.put("campaign_id", String.valueOf(args.getInt("campaign_id")));
		params.put("advertisement", "track");
		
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

}
