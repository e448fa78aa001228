/*
 * Turns JSON written by toJson back into a request by mapping the stored type name to a new
 * subclass instance. It then loads the stored params and computes the URL; isCompletedRequest uses
 * it to compare saved entries with the current request.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestParser
{
    /**
     * Returns null when the type cannot be rebuilt or its name is unknown.
     */
    public final AbstractRequest parseRequest(Context context, JSONObject req)
            throws JSONException
    {
        AbstractRequest result = null;
        // A missing "type" throws JSONException to the caller instead of returning null.
        String typeStr = req.getString("type");
        try
        {
            // A name with no constant throws IllegalArgumentException, which the catch turns into
            // a null result.
            RequestType type = RequestType.valueOf(typeStr);
            switch (type)
            {
                // The super-switch type and every type without a case leave result null, so the
                // SdkException below leads to null.
                case APPDRIVER_SUPER_SWITCH_Z:
                    break;
                case APPDRIVER_ACHIEVE_A:
                    result = new AchieveRequest();
                    break;
                case APPDRIVER_PAY_T:
                    result = new PayRequest();
                    break;
                case GYRO_ACHIEVE_T:
                    result = new GyroAchieveRequest();
                    break;
                case GYRO_MONTHLY_IN_T:
                    result = new GyroMonthlyInRequest();
                    break;
                case GYRO_MONTHLY_OUT_Z:
                    result = new GyroMonthlyOutRequest();
                    break;
                case GYRO_PAY_T:
                    result = new GyroPayRequest();
                    break;
                case APPDRIVER_MULTIACHIEVE_A:
                    result = new MultiAchieveRequest();
            }

            if(result == null)
            {
                String em = new StringBuilder().append("unsupport json parse for request ").append(type.name()).toString();
                throw new SdkException(em);
            }

            // A JSONException from loadParams escapes this method.
            result.loadParams(req);

            // Fills cachedUrl. Because the loaded params are not empty, they are not rebuilt; if
            // this throws SdkException, the already loaded request is still returned.
            result.getUrl(context);
        }
        catch (SdkException | IllegalArgumentException ex)
        {
            Log.w("appdriver-log", "parse request from json failed");
        }
        return result;
    }
}
