/*
 * Super-switch check sent with action "z" and API version 3.0, carrying only the app version
 * because buildCommonParams returns null. A 401 stores "off" under a key tied to the app's version
 * code, which turns off runSuperSwitch for that version; a new version code starts again from the
 * default "on".
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class SuperSwitchRequest extends AbstractRequest
{
    public SuperSwitchRequest()
    {
        super(RequestType.APPDRIVER_SUPER_SWITCH_Z, "z");
    }

    public static String getSuperSwitchKey(Context context)
            throws PackageManager.NameNotFoundException
    {
        // For example, versionCode 12 gives "SUPER_SWITCH_12".
        return String.format(Locale.US, "SUPER_SWITCH_%d",
                new Object[]{Integer.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode)});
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
    public final Map buildParams(Context context)
            throws SdkException
    {
        Map m = new HashMap();

        m.put("app", SdkSettings.getInstance(context).getAppVersion());
        return m;
    }

    @Override
    public final ResponseStatus parseResponse(Context context, HashMap responseCodeMap)
    {
        int statusCode = Integer.parseInt((String) responseCodeMap.get("responseCode"));
        // Only a 401 turns the switch off; a 200 or any other status leaves the stored value
        // unchanged.
        if (statusCode == 401)
        {
            Log.i("appdriver-log", "server unavailable");
            if (context != null)
                try
                {
                    new PrefStore(context).putString(getSuperSwitchKey(context), "off");
                    Log.i("appdriver-log",  "super switch changed to off");
                }
                catch (PackageManager.NameNotFoundException ex)
                {
                    Log.w("appdriver-log", "failed to get app version code", ex);
                }
        }
        else if (statusCode != 200)
        {
           new StringBuilder().append("switch not changed since unknown server status ").append(statusCode);
        }

        // Every status counts as Success, so this request is never retried or queued.
        return ResponseStatus.Success;
    }

    @Override
    public final Map buildCommonParams(Context context)
    {
        // getUrl skips a null map, so only the "app" parameter from buildParams is sent.
        return null;
    }
}
