package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * A queued conversion report whose parameters are fixed when it is made (pay, Gyro and multi
 * achieve). Null values are left out. The no-argument constructors of the subclasses serve
 * RequestParser, which loads the stored params instead.
 */
abstract class ReportRequest extends AbstractRequest
{
    private final Map reportParams = new HashMap();

    ReportRequest(RequestType type, String action, String... keysAndValues)
    {
        super(type, action);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
        {
            if (keysAndValues[i + 1] != null)
                reportParams.put(keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    @Override
    protected final String getApiVersion()
    {
        return "3.2";
    }

    @Override
    protected final String getPath(Context context)
            throws SdkException
    {
        return AbstractRequest.getBaseUrl(context);
    }

    @Override
    protected final Map buildParams(Context context)
    {
        return new HashMap(reportParams);
    }
}
