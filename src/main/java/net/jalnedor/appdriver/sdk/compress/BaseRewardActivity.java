/*
 * Reads the launching intent's extras, picks a Launchable by the requestType name, and lets it
 * validate and build the screen inside this activity. The result starts as canceled and becomes
 * RESULT_FIRST_USER only after show returns without throwing. An invalid request or any exception
 * from isValid or show finishes the activity instead.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

/**
 * Activity that shows the SDK reward screens.
 */
public class BaseRewardActivity extends FragmentActivity {

	/**
	 * Modify activity orientation; any value other than "landscape" means portrait.
	 */
	private void applyOrientation(String orientation) {
		// A null orientation leaves the current setting untouched; any other value but an exact,
		// case-sensitive "landscape" means portrait, so "portrait", "" and "LANDSCAPE" all lead to
		// portrait.
		if (orientation != null) {
			if ("landscape".equals(orientation)) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	/*
	 * @see Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set before anything can fail, so every early finish below reports a cancel.
		this.setResult(Activity.RESULT_CANCELED);

		Bundle args = this.getIntent().getExtras();

		RequestType type = RequestType.valueOf(args.getString("requestType"));
		String orientation = args.getString("orientation");
		Launchable launchable = null;
		switch (type) {
		case REWARD_INTERSTATIAL_SI:
			// Only the interstitial gets the screen size, written into the same extras bundle it
			// is then built from.
			args.putInt("width", this.getResources().getDisplayMetrics().widthPixels);
			args.putInt("height", this.getResources().getDisplayMetrics().heightPixels);
			launchable = new InterstitialAction(args);
			applyOrientation(orientation);
			break;
		case REWARD_CROSSWALL_XI:
			launchable = new CrossWallAction(args);
			applyOrientation(orientation);
			break;
		case REWARD_CLICK_C:
			launchable = new ClickAction(args);
			break;
		case REWARD_REDIRECT_RD:
			launchable = new RedirectReward(args);
			break;
		case REWARD_INDEX_I:
			launchable = new OfferWallItemAction(args);
			break;
		case REWARD_RETRIEVE_R:
			launchable = new RetrieveAction(args);
			break;
		}

		try {
			if (launchable == null || !launchable.isValid()) {
				this.finish();
				return;
			} else {
				launchable.show(this);

				this.setResult(Activity.RESULT_FIRST_USER);
			}
		} catch (SdkException e) {
			Log.e("appdriver-log", "reward show failed", e);
			this.finish();
			return;
		} catch (Throwable e) {
			Log.e("appdriver-log", "AppDriver SDK internal error", e);
			this.finish();
			return;
		}
	}
}
