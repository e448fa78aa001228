package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cross-promotion list request ("li"), sent before a cross wall or interstitial loads. The
 * answer ({"list":[{"c": campaign id, "u": app uri}, ...]}) is stored under SHOTAPP_CAMPAIGN_LIST,
 * from which CampaignProvider picks the campaign ids the wall's own request sends.
 */
public final class RequestParams extends BaseRequest
{
	private final Bundle args;

	public RequestParams(Bundle args)
	{
		super("li");
		this.args = args;
	}

	@Override
	public final String getUrl(Context context)
			throws SdkException
	{
		SdkSettings settings = SdkSettings.getInstance(context);
		if (this.params.size() == 0)
			this.params.putAll(buildParams(context));
		try
		{
			return new StringBuilder(AbstractRequest.getBaseUrl(context)).append("3.0.")
					.append(settings.siteId).append(this.action).append("?")
					.append(CampaignProvider.buildQuery(this.params, settings.siteKey)).toString();
		}
		catch (UnsupportedEncodingException | NoSuchAlgorithmException e)
		{
			throw new SdkException(e.toString());
		}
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

	@Override
	public final boolean shouldSend(Context context)
	{
		return false;
	}
}
