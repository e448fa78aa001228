package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The abstract class of the HTTP request object.
 *
 */
public abstract class BaseRequest
{
	public final String action;
	/**
	 * Starts at 5, and countDownRetry hands out 5, 4, 3, 2, 1, 0, -1 and so on, with no lower bound.
	 */
	public int retryCount = 4 + 1;
	
	/**
	 * Contains parameters of the request.
	 */
	public final SortedMap params = new TreeMap();
	
	/**
	 * Constructor.
	 * 
	 * @param action 
	 * 		  Request action string.
	 */
	public BaseRequest(String action)
	{
		this.action = action;
	}

	/**
	 * Returns the request url.
	 * 
	 * @return request url.
	 */
	public abstract String getUrl(Context context) 
			throws SdkException;
	
	/**
	 * Returns the request parameters.
	 * 
	 * @return request parameters.
	 */
	protected abstract Map buildParams(Context context) 
			throws SdkException;
	
	/**
	 * Handles the response.
	 *  
	 * @param responseMap 
	 * 		  Response map.
	 * 
	 * @return {@link ResponseStatus} object.
	 */
	public abstract ResponseStatus parseResponse(
			Context context, 
			HashMap responseMap);
	
	/**
	 * Check if the request is canceled.
	 * 
	 * @param context 
	 * 		  {@link Context} object.
	 * 
	 * @return true if the request is canceled, otherwise false.
	 */
	public abstract boolean shouldSend(Context context)
			throws SdkException;
	
	/**
	 * Put parameter to request.
	 * 
	 * @param key 
	 * 		  The key of the parameter.
	 * @param value 
	 * 		  The value of the parameter.
	 */
	public final void putParam(String key, String value)
	{
		// Replaces any existing value for the same key.
		this.params.put(key, value);
	}

	/**
	 * Get the counter, the counter's initial value is 5. With every call, 
	 * counter will automatically subtract 1.
	 * 
	 * @return counter
	 */
	public final int countDownRetry()
	{
		return retryCount--;
	}
	
}
