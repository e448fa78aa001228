/*
 * Achievement report sent with action "a" and API version 3.2 to the shared base URL. Its
 * parameters come from the constructor arguments and from values saved earlier in PrefStore. On
 * Success, handleResult appends the request's JSON to the ACHIEVE_COMPLETED list that
 * isCompletedRequest searches, and shouldSend checks that list and the refund window kept by
 * AbstractRequest.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于发送成果报告的请求。发送成功后保存为已完成的请求。
 */
public final class AchieveRequest extends AbstractRequest
{
    private String advertisement;
    private final String requirement;

    public AchieveRequest()
    {
        super(RequestType.APPDRIVER_ACHIEVE_A, "a");
        this.advertisement = null;
        this.requirement = null;
    }

    public AchieveRequest(String advertisement)
    {
        super(RequestType.APPDRIVER_ACHIEVE_A, "a");
        this.advertisement = advertisement;
        this.requirement = null;
    }

    public AchieveRequest(String advertisement, String requirement)
    {
        super(RequestType.APPDRIVER_ACHIEVE_A, "a");
        this.advertisement = advertisement;
        this.requirement = requirement;
    }

    @Override
    public final String getApiVersion()
    {
        return "3.2";
    }

    @Override
    public final String getPath(Context context)
            throws SdkException
    {
        return AbstractRequest.getBaseUrl(context);
    }

    @Override
    public final Map buildParams(Context context)
    {
        Map m = new HashMap();

        // "install" is the default and is replaced only when a constructor supplied an
        // advertisement.
        m.put("advertisement", "install");
        if (this.advertisement != null)
            m.put("advertisement", this.advertisement);
        if (this.requirement != null)
            m.put("requirement", this.requirement);
        PrefStore prefStore = new PrefStore(context);

        // Each stored value is copied only when present, and the stored identifier is sent under
        // the cookie_identifier key. click_id is ignored when requests are compared.
        String value = prefStore.getString("REFERRER",
                null);
        if (value != null)
        {
            m.put("referrer", value);
        }
        value = prefStore.getString("click_id",
                null);
        if (value != null)
        {
            m.put("click_id", value);
        }
        value = prefStore.getString("identifier",
                null);
        if (value != null)
        {
            m.put("cookie_identifier", value);
        }
        value = prefStore.getString("user",
                null);
        if (value != null)
        {
            m.put("user", value);
        }
        return m;
    }

    @Override
    public final void handleResult(Context context, ResponseStatus status, RetryQueue retryQueue)
            throws SdkException
    {
        // The base handling runs first, so on Failure the queue has already been saved and
        // cleared.
        super.handleResult(context, status, retryQueue);
        if (status == ResponseStatus.Success)
        {
            PrefStore pref = new PrefStore(context);
            JSONObject currentCompleted = pref.getJson("ACHIEVE_COMPLETED");

            if (currentCompleted == null)
            {
                currentCompleted = new JSONObject();
            }
            try
            {
                JSONArray reqCompleted = currentCompleted.optJSONArray("list_req_completed");
                if (reqCompleted == null)
                    reqCompleted = new JSONArray();

                // Each Success appends a new entry; nothing here removes or deduplicates entries.
                reqCompleted.put(toJson());
                currentCompleted.put("list_req_completed", reqCompleted);
                pref.putJson("ACHIEVE_COMPLETED", currentCompleted);
            }
            catch (JSONException ex)
            {
                Log.w("appdriver-log", "completed achieve JSON format error", ex);
            }
        }
    }

    @Override
    public final boolean shouldSend(Context context)
    {
        // True when a matching completed entry exists or when the refund window is still open.
        boolean result = isCompletedRequest(context);
        if (!result)
            result = AbstractRequest.canRefund(context);
        return result;
    }
}
