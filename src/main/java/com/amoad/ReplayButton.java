/*
 * An 80x80 AMoAdImageButton showing a replay icon, with no background color of its own, whose
 * image is set once the download completes.
 */
package com.amoad;

import android.content.Context;
import android.graphics.Bitmap;

final class ReplayButton extends AMoAdImageButton {

    private static final String TAG = "ReplayButton";

    private static final String IMG_URL =
            "https://images.example/creatives/shared/movie/replay.png";
    private static final int IMG_WIDTH = 80;
    private static final int IMG_HEIGHT = 80;

    public ReplayButton(Context context) {
        super(context, IMG_WIDTH, IMG_HEIGHT);
    }

    @Override
    protected void initImage() {
        // The downloaded array is not used; the image is fetched again through getImage.
        downloadBitmap(IMG_URL,	new BitmapDownloadHandler() {
            public void downloaded(Bitmap[] images) {
                setImage();
            }
        });
    }

    private void setImage() {
        setImageBitmap(getImage());
    }
}
