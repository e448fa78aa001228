package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cross-promotion list request ("li"), sent before a cross wall or interstitial loads. The
 * answer ({"list":[{"c": campaign id, "u": app uri}, ...]}) is stored under SHOTAPP_CAMPAIGN_LIST,
 * from which CampaignProvider picks the campaign ids the wall's own request sends.
 */
public final class RequestParams extends AbstractRequest
{
	private final Bundle args;

	public RequestParams(Bundle args)
	{
		super(RequestType.REWARD_CROSSPROMOLIST_LI, "li");
		this.args = args;
	}

	@Override
	public final String getApiVersion()
	{
		return "3.0";
	}

	@Override
	public final String getPath(Context context)
			throws SdkException
	{
		return AbstractRequest.getBaseUrl(context);
	}

	@Override
	public final Map buildCommonParams(Context context)
	{
		return null;
	}

	@Override
	protected final Map buildParams(Context context)
	{
		Map m = new HashMap();
		m.put("cross_media_id", String.valueOf(args.getInt("cross_media_id")));
		return m;
	}

	@Override
	public final ResponseStatus parseResponse(Context context, HashMap responseMap)
	{
		if (!"200".equals(responseMap.get("responseCode")))
			return ResponseStatus.Failure;
		try
		{
			new PrefStore(context).putJson("SHOTAPP_CAMPAIGN_LIST",
					new JSONObject((String) responseMap.get("responseContent")));
			return ResponseStatus.Success;
		}
		catch (JSONException e)
		{
			Log.w("appdriver-log", "campaign list JSON format error", e);
			return ResponseStatus.Failure;
		}
	}
}
