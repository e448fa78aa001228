/*
 * Runs on the client's executor and sends one tracking request built from the client's activity
 * and shared extras.
 */
package net.jalnedor.appdriver.sdk.compress;

final class TrackingTask implements Runnable
{
	private RewardWebViewClient client;
	
	TrackingTask(RewardWebViewClient client)
	{
		this.client = client;
	}

	@Override
	public final void run()
	{
		RequestTask task = new RequestTask(client.activity, new TrackingReward(client.args));
		task.send();
	}

}
