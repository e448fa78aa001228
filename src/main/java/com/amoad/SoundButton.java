/*
 * A sound toggle that switches between two downloaded icons according to its checked state. Clicks
 * flip the state through setChecked, which updates the icon and notifies the listener. Both icons
 * are requested together, and once they arrive the one matching the current state is shown.
 */
package com.amoad;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

final class SoundButton extends AMoAdImageButton {

    private static final String TAG = "SoundButton";

    private static final String IMG_URL_ON =
            "https://images.example/creatives/shared/movie/sound_on.png";
    private static final String IMG_URL_OFF =
            "https://images.example/creatives/shared/movie/sound_off.png";
    private static final int IMG_WIDTH = 80;
    private static final int IMG_HEIGHT = 80;

    /**
     * Starts false, so the off icon is shown after download until the button is first checked.
     */
    private boolean mChecked;
    private boolean mBroadcasting;

    private OnCheckedChangeListener mOnCheckedChangeListener;

    public SoundButton(Context context) {
        super(context, IMG_WIDTH, IMG_HEIGHT);

        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setChecked(!mChecked);
            }
        });
    }

    @Override
    protected void initImage() {
        downloadBitmap(
                new String[] {IMG_URL_ON, IMG_URL_OFF}, new BitmapDownloadHandler() {
                    public void downloaded(Bitmap[] images) {
                        setImage(mChecked);
                    }
                });
    }

    /**
     * Each icon is looked up by the URL it was downloaded from.
     */
    private void setImage(boolean isChecked) {
        String key = isChecked ? IMG_URL_ON : IMG_URL_OFF;
        setImageBitmap(getImage(key));
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            setImage(mChecked);
            // Guards against re-entry: if the listener calls setChecked, the nested call updates
            // the state and icon but sends no second notification.
            if (!mBroadcasting) {
                mBroadcasting = true;
                if (mOnCheckedChangeListener != null) {
                    mOnCheckedChangeListener.onCheckedChanged(mChecked);
                }
                mBroadcasting = false;
            }
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean checked);
    }
}
