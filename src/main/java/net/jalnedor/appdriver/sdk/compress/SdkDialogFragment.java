/*
 * Shows a caller-supplied FrameLayout in an untitled dialog with a transparent background, whose
 * style number comes from the "style" argument. Releasing the back key finishes the host activity
 * rather than just dismissing the dialog, and touches outside the dialog are ignored.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

/**
 * Wrapper of {@link DialogFragment} class.
 *
 */
public final class SdkDialogFragment extends DialogFragment implements OnKeyListener
{
	private int style;
	private Activity activity = null;
	
	/**
	 * Contains customized FrameLayout object.
	 */
	public FrameLayout layout = null;

	@Override
	public final void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		this.activity = getActivity();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The style is read and applied only on first creation, not after a restore.
		if (savedInstanceState == null)
		{
			this.style = getArguments().getInt("style");
			this.setStyle(this.style, 0);
		}
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setOnKeyListener(this);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		// The layout field must be set before the dialog is shown. After a restore no view is
		// returned, because a recreated fragment has the field back at null.
		return savedInstanceState == null ? this.layout : null;
	}
	
	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode,
			KeyEvent event)
	{
		// If touch physical back key, close
		if (keyCode == KeyEvent.KEYCODE_BACK &&
			event.getAction() == KeyEvent.ACTION_UP &&
			!event.isCanceled())
		{
			// The event is consumed even when the activity is already finishing. The finish call
			// uses the activity stored in onActivityCreated.
			if (!getActivity().isFinishing())
			{
				this.activity.finish();
			}
			return true;
		}
		
		return false;
	}
}
