package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;

/**
 * Interface for requests that {@link BaseRewardActivity} can validate and show.
 *
 */
public interface Launchable
{
	void show(Activity activity)
			throws SdkException;
	
	/**
	 * BaseRewardActivity calls show only after this returns true.
	 */
	boolean isValid();
}
