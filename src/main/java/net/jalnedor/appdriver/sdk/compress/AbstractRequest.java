/*
 * Base for the SDK's server requests. It builds the request URL from a base, an API version, the
 * site id, an action and a query made from shared device parameters plus the subclass's own. It
 * maps the HTTP status to a ResponseStatus and then acts on that status against the RetryQueue.
 * getUrl fills params only while they are empty and caches the result, so a request rebuilt by
 * loadParams from its toJson form keeps its stored parameters. Subclasses supply the path, the API
 * version and extra parameters. The refund window and the completed-request records are kept in
 * PrefStore under REFUND_LIMIT and ACHIEVE_COMPLETED.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 有关发送至服务器的请求的全部内容。
 */
public abstract class AbstractRequest extends BaseRequest implements Comparable
{
    /**
     * Written by name into toJson, and compared in compareRequests; RequestParser turns the stored
     * name back into a subclass.
     */
    private RequestType requestType;
    /**
     * Null until the first getUrl call and never reset after that, so params changed later do not
     * appear in the URL or in toString.
     */
    private String cachedUrl;
    /**
     * Set by parseResponse on a 307. buildCommonParams then sends it as the refresh target, and
     * handleResult hands it to the retry queue.
     */
    public String redirectUrl = null;
    /** System property that replaces the production and sandbox base URL when set. */
    public static final String BASE_URL_PROPERTY = "net.jalnedor.appdriver.baseUrl";

    /**
     * The action is appended to the URL right after the site id and is one of the keys
     * compareRequests checks.
     */
    public AbstractRequest(RequestType requestType, String action)
    {
        super(action);
        this.requestType = requestType;
    }

    /**
     * Returns 0 when the type, the action and every parameter except click_id match, and -1
     * otherwise, so the result signals equality only, never an order.
     */
    private int compareRequests(AbstractRequest other)
    {
        if ((other.requestType == this.requestType) && (other.action.equals(this.action)) && (sortedParams(other.params).equals(sortedParams(this.params))))
        {
            return 0;
        }
        return -1;
    }

    /**
     * Copies only entries whose key and value are both non-null and non-empty, adding the prefix
     * to each key; for example {"x":"1","y":""} becomes {"apr_iddp_x":"1"}.
     */
    public static HashMap prefixParams(HashMap map)
    {
        HashMap params = new HashMap();
        Iterator iterator = map.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            String paramKey = (String) entry.getKey();
            String paramValue = (String) entry.getValue();
            if ((paramKey == null) || (paramValue == null) || ("".equals(paramKey)) || ("".equals(paramValue)))
            {
                continue;
            }
            params.put("apr_iddp_" + paramKey, paramValue);
        }
        return params;
    }

    /**
     * The TreeMap copy makes the map comparison independent of insertion order and leaves the
     * caller's map untouched while ignored fields are removed.
     */
    private static SortedMap sortedParams(Map params)
    {
        SortedMap sortedParams = new TreeMap(params);
        // 比较请求时不考虑的参数
        String[] fields =
                {"click_id"};
        for (int idx = 0; idx <= (fields.length - 1); ++idx)
        {
            String field = fields[idx];
            if (sortedParams.containsKey(field))
                sortedParams.remove(field);
        }
        return sortedParams;
    }

    /**
     * Stores an absolute expiry in epoch milliseconds, with period given in seconds: period 30 at
     * time 1000000 gives 1030000. The long literal makes the multiplication long, so large periods
     * do not overflow int.
     */
    private static void saveRefundPeriod(Context context, int period)
    {
        long currentTime = new Date().getTime();
        long refundLimit = currentTime + (period * 1000L);
        new PrefStore(context).putString("REFUND_LIMIT", String.valueOf(refundLimit));
    }

    /**
     * Sandbox is chosen when SdkSettings env is 1. A set system property replaces both bases.
     */
    public static String getBaseUrl(Context context)
            throws SdkException
    {
        boolean isSandbox = SdkSettings.getInstance(context).isSandbox();
        String base;
        if (isSandbox)
            base = "https://sandbox.reward-api.example/";
        else
            base = "https://reward-api.example/";
        // Runs (tests, the start) point the SDK at a stand-in through this property.
        return System.getProperty(BASE_URL_PROPERTY, base);
    }

    /**
     * True while the stored limit has not passed yet. The default "0" is the epoch, so an unsaved
     * limit gives false, and an unparseable value also gives false.
     */
    public static boolean canRefund(Context context)
    {
        PrefStore pref = new PrefStore(context);
        String refundLimit = pref.getString("REFUND_LIMIT", "0");
        boolean result = false;
        try
        {
            Date refundDate = new Date(Long.parseLong(refundLimit));
            Date now = new Date();
            if (refundDate.compareTo(now) >= 0)
            {
                result = true;
            }
        }
        catch (NumberFormatException ex)
        {
            Log.w("appdriver-log", "ignore refund limite date format warning", ex);
        }

        return result;
    }

    @Override
    protected abstract Map buildParams(Context context)
            throws SdkException;

    protected abstract String getPath(Context context)
            throws SdkException;

    protected abstract String getApiVersion();

    /**
     * Statuses other than 200, 307 and 400 and above, e.g. 204 or 302, are a Failure.
     */
    @Override
    public ResponseStatus parseResponse(Context context, HashMap responseCodeMap)
    {
        String redirectLocation = (String) responseCodeMap.get("redirectLocation");
        String retryAfterHeader = (String) responseCodeMap.get("retryAfterHeader");
        boolean shouldRetry = false;
        // responseCode arrives as a decimal string; the two header entries may be null.
        int statusCode = Integer.parseInt((String) responseCodeMap.get("responseCode"));
        // Every 4xx and 5xx status is retried rather than failed outright.
        if (statusCode >= 400)
        {
            Log.i("appdriver-log", "failed to send, retry later");
            shouldRetry = true;
        }
        else if (statusCode == 307)
        {
            if ((redirectLocation == null) || (redirectLocation.equals("")))
            {
                Log.e("appdriver-log", "cannot redirect without redirect url");

                return ResponseStatus.Failure;
            }

            // A Retry-After value in seconds opens the refund window even on a redirect.
            if (retryAfterHeader != null)
            {
                saveRefundPeriod(context, Integer.parseInt(retryAfterHeader));
            }

            this.redirectUrl = redirectLocation;
            return ResponseStatus.Redirect;
        }
        else if (statusCode == 200)
        {
            // A 200 that carries Retry-After saves the window and asks for a retry; only a 200
            // without it counts as Success.
            if (retryAfterHeader != null)
            {
                saveRefundPeriod(context, Integer.parseInt(retryAfterHeader));
                shouldRetry = true;
            }
            else
            {
                Log.i("appdriver-log", "request complete");

                return ResponseStatus.Success;
            }
        }

        if (shouldRetry)
        {
            return ResponseStatus.Retry;
        }

        return ResponseStatus.Failure;
    }

    /**
     * Produces {"type": name, "params": {...}}, which loadParams and RequestParser read back.
     * cachedUrl and redirectUrl are not stored.
     */
    public final JSONObject toJson()
            throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("type", this.requestType.name());
        JSONObject params = new JSONObject();
        Set keys = this.params.keySet();
        Iterator iterator = keys.iterator();
        while (iterator.hasNext())
        {
            String key = (String) iterator.next();
            params.put(key, this.params.get(key));
        }
        json.put("params", params);
        return json;
    }

    /**
     * AchieveRequest calls this first and then adds its own Success handling.
     */
    public void handleResult(Context context,
                             ResponseStatus status,
                             RetryQueue retryQueue)
            throws SdkException
    {
        Log.i("appdriver-log", new StringBuilder().append("request result:").append(status.name()).toString());
        switch (status)
        {
            case Success:
                break;
            case Retry:
                // countDownRetry is inherited. The request is put back on the queue only while the
                // count stays above zero; otherwise it is dropped.
                int retrialCountDown = countDownRetry();

                if (retrialCountDown > 0)
                {
                    Log.i("appdriver-log", new StringBuilder().append("retrial count down = ").append(this.retryCount).toString());

                    retryQueue.addRequest(this);
                    return;
                }
                Log.w("appdriver-log", "abandon for retrial");
                break;
            case Failure:
                // Failure saves the entire pending queue to PrefStore and empties it in memory, so
                // the queued requests persist for a later restoreQueue.
                PrefStore pref = new PrefStore(context);
                pref.saveQueue(retryQueue.requestQueue);
                retryQueue.requestQueue.clear();
                return;
            case Redirect:
                // Redirect points the queue at the URL that parseResponse stored.
                retryQueue.url = redirectUrl;
                return;
            case Canceled:
                Log.i("appdriver-log", new StringBuilder().append(this.requestType.name()).append(" is already completed.").toString());

                return;
            default:
                throw new SdkException(new StringBuilder().append("unknown http response status:").append(status.name()).toString());
        }
    }

    public final void loadParams(JSONObject jsonObj)
            throws JSONException
    {
        // A missing "params" object throws JSONException to the caller. Values are read with
        // getString, so non-string JSON values come back as text.
        JSONObject params = jsonObj.getJSONObject("params");
        Iterator keys = params.keys();
        while (keys.hasNext())
        {
            String key = (String) keys.next();
            putParam(key, params.getString(key));
        }
    }

    @Override
    public boolean shouldSend(Context context)
            throws SdkException
    {
        // Default for subclasses that do not override it.
        return false;
    }

    /**
     * Fields shared by the requests that do not override this; getUrl merges them in before the
     * subclass's own parameters.
     */
    public Map buildCommonParams(Context context)
            throws SdkException
    {
        SdkSettings settings = SdkSettings.getInstance(context);

        Map params = new HashMap();

        params.put("sdk", "6.1.0");

        params.put("app", settings.getAppVersion());

        params.put("carrier", settings.getCarrierName());

        params.put("spn", settings.getSpn());

        params.put("system", Build.VERSION.RELEASE);

        params.put("model", Build.MODEL);

        params.put("privileged", settings.getPrivileged());
        if (this.redirectUrl != null)
        {
            params.put("refresh", new StringBuilder().append(settings.refreshTime).append(";URL=").append(this.redirectUrl).toString());
        }
        else if (settings.mode != 0)
        {
            if (settings.getDeepLinkBase() == null)
                throw new SdkException("meta-data scheme/host is required");
            params.put("refresh", new StringBuilder().append(settings.refreshTime).append(";URL=").append(settings.getDeepLinkBase()).toString());
        }

        params.put("identifier", settings.getUuid());
        // The idfa and the tracking flag are sent only after fetchAdvertisingId has found an id.
        if (settings.advertisingId != null)
        {
            params.put("idfa", settings.advertisingId);

            params.put("advertiser_tracking_enabled", String.valueOf(settings.adTrackingEnabled));
        }

        if (settings.verbose != null)
            params.put("verbose", String.valueOf(settings.verbose));

        return params;
    }

    /**
     * Rebuilds each saved ACHIEVE_COMPLETED entry and stops at the first one that compareRequests
     * finds equal, so a differing click_id still counts as a match. A malformed list gives false.
     */
    public final boolean isCompletedRequest(Context context)
    {
        JSONObject completedReqs = new PrefStore(context).getJson("ACHIEVE_COMPLETED");
        boolean result = false;
        if (completedReqs != null)
            try
            {
                new StringBuilder().append("current reqs:").append(toString());
                new StringBuilder().append("completed reqs:").append(completedReqs.toString(2));
                RequestParser parser = new RequestParser();
                JSONArray list = completedReqs.optJSONArray("list_req_completed");
                // A missing list or an entry that cannot be rebuilt counts as not completed.
                for (int idx = 0; list != null && idx < list.length(); ++idx)
                {
                    JSONObject req = list.getJSONObject(idx);
                    AbstractRequest compareReq = parser.parseRequest(context, req);
                    result = compareReq != null && compareRequests(compareReq) == 0;
                    if (result)
                    {
                        break;
                    }
                }
            }
            catch (JSONException ex)
            {
                Log.w("appdriver-log", "ignore completed reqs JSON format warning", ex);
            }

        return result;
    }

    @Override
    public final String getUrl(Context context)
            throws SdkException
    {
        // The URL is built at most once per request.
        if (this.cachedUrl == null)
        {
            SdkSettings settings = SdkSettings.getInstance(context);

            String path = getPath(context);
            String versionName = getApiVersion();
            int siteId = settings.siteId;
            String siteKey = settings.siteKey;

            StringBuilder uriBuilder = new StringBuilder();
            // For example, path "B/", version "3.2", siteId 7 and action "a" give "B/3.2.7a".
            uriBuilder.append(path).append(versionName).append(".").append(siteId).append(this.action);
            // Common parameters go in first, so a subclass key with the same name overwrites the
            // common value.
            if (this.params.size() == 0)
            {
                Map common = buildCommonParams(context);
                if (common != null)
                    this.params.putAll(common);
                Map params = buildParams(context);
                if (params != null)
                    this.params.putAll(params);
            }
            String paramsStr = null;
            try
            {
                paramsStr = CampaignProvider.buildQuery(this.params, siteKey);
            }
            catch (UnsupportedEncodingException e)
            {
                Log.e("appdriver-log", "make request url failed", e);
            }
            catch (NoSuchAlgorithmException e)
            {
                Log.e("appdriver-log", "make request url failed", e);
            }
            // When buildQuery threw, the URL is cached without any query.
            if (paramsStr != null)
                uriBuilder.append("?").append(paramsStr);
            this.cachedUrl = uriBuilder.toString();
        }

        return this.cachedUrl;
    }

    @Override
    public int compareTo(Object other)
    {
        // Casting means a non-AbstractRequest argument throws ClassCastException.
        return compareRequests((AbstractRequest) other);
    }

    @Override
    public String toString()
    {
        // Shows "null" for the URL until getUrl has run.
        return new StringBuffer().append("[").append(this.requestType.name()).append("]:").append(this.cachedUrl).toString();
    }
}
