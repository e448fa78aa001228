package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Sends a {@link BaseRequest} over HTTP and reports the result as a
 * {@link ResponseStatus}.
 *
 */
public final class RequestTask
{
	/**
	 * A weak reference keeps a pending request from holding the context alive. get() can return
	 * null once it is collected, and that null is passed on to the request.
	 */
	private final WeakReference<Context> contextRef;
	private final BaseRequest request;
	
	/**
	 * Constructor.
	 * 
	 * @param context 
	 * 		  {@link Context} object.
	 * @param request
	 * 		  {@link BaseRequest} object.
	 */
	public RequestTask(Context context, BaseRequest request)
	{
		this.contextRef = new WeakReference<>(context);
		this.request = request;
	}
	
	/**
	 * Sends the request; any error results in {@link ResponseStatus#Retry}.
	 * 
	 * @return {@link ResponseStatus} object.
	 */
	public final ResponseStatus send()
	{
		// This is only an initial value. Every path below assigns Canceled, Retry or the handler's
		// status.
		ResponseStatus status = ResponseStatus.Failure;
		
		try
		{
			if (this.request == null)
			{
				Log.e("appdriver-log", "http url cannot be null");
				throw new SdkException("request cannot be null");
			}
			
			// Construct URL
			URL url = new URL(this.request.getUrl(this.contextRef.get()));
			
			// Fetch response
			if (!this.request.shouldSend(contextRef.get()))
			{
				// Retrieve response map
				HashMap responseMap = fetch(url);
				// Handle response
				status = this.request.parseResponse(contextRef.get(), responseMap);
			}
			else
			{
				status = ResponseStatus.Canceled;
				Log.i("appdriver-log", "http request canceled");
			}
		}
		catch (Exception e)
		{
			// Any exception becomes Retry, including a null request or a malformed URL.
			Log.e("appdriver-log", "http request failed, retry after", e);
			status = ResponseStatus.Retry;
		}
		
		return status;
	}
	
	private static HashMap fetch(URL url) throws IOException
	{
		final int TIMEOUT = 5000;
		
		HashMap responseMap = new HashMap();
		HttpURLConnection connection = null;
		
		try
		{
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Redirects are not followed; a 3xx code is reported with its Location header.
			connection.setInstanceFollowRedirects(false);
			
			// Retrieve response code
			int responseCode = connection.getResponseCode();
			responseMap.put("responseCode", String.valueOf(responseCode));
			
			// Retrieve response content
			try
			{
				// For error status codes getInputStream throws IOException. Content is then stored
				// as "", and responseCode is still reported.
				InputStream is = connection.getInputStream();
				
				BufferedReader in = new BufferedReader(
						new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;

				// readLine drops line breaks, so a multi-line body is joined into one line. The
				// reader uses the platform default charset.
				while ((line = in.readLine()) != null)
				{
					sb.append(line);
				}
				
				in.close();
				
				responseMap.put("responseContent", sb.toString());
			}
			catch (IOException e)
			{
				Log.e("appdriver-log", "failed to get response content", e);
				responseMap.put("responseContent", "");
			}
			
			// Retrieve Retry-After header
			responseMap.put("retryAfterHeader", connection.getHeaderField("Retry-After"));

			// Retrieve redirect location header
			responseMap.put("redirectLocation", connection.getHeaderField("Location"));
			
		}
		finally
		{
			if (connection != null)
			{
				// Runs on success and on failure, so the connection is always released.
				connection.disconnect();
			}
		}
		
		return responseMap;
	}
}
