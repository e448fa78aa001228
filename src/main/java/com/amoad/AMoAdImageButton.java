/*
 * An ImageView base class that downloads one or more bitmaps on a background task and shows them
 * at a size scaled from the screen density. Subclasses create the view contents in initImage,
 * which the constructor calls after the size, scale and image matrix are set, and start loads
 * through downloadBitmap. downloadBitmap stores the URLs and clears the bitmap array; the callback
 * then fills the array and passes it on, so getImage returns null in between. Bitmaps set on the
 * view get a pressed state that darkens the image while it is touched.
 */
package com.amoad;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.amoad.common.DensityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * 画像用 {@link ImageView} クラスです。<br />
 */
abstract class AMoAdImageButton extends ImageView {

    private static final String TAG = AMoAdImageButton.class.getSimpleName();

    protected final int mWidth;

    protected final int mHeight;

    /**
     * Half the display density, used both for the image matrix and for the measured size, so
     * drawing and layout stay in step.
     */
    protected final float mScale;

    protected String[] mUrls;

    protected Bitmap[] mImgs;

    /**
     * POINT: コンストラクタの生成時に、サイズがいる
     */
    public AMoAdImageButton(Context context, int width, int height) {
        super(context);
        mWidth = width;
        mHeight = height;
        // For example, a density of 3.0 gives a scale of 1.5, so a 320x50 button measures 480x75
        // pixels.
        mScale = DensityUtils.getDensity(context) / 2;
        // MATRIX scale type is needed for the image matrix below to take effect; other scale types
        // ignore it.
        setScaleType(ScaleType.MATRIX);
        Matrix matrix = new Matrix();
        matrix.postScale(mScale, mScale);
        setImageMatrix(matrix);
        initImage();
    }

    protected abstract void initImage();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs from the parent: the view is always the fixed size from the
        // constructor times the scale, truncated to whole pixels.
        setMeasuredDimension((int) (mWidth * mScale), (int) (mHeight * mScale));
    }

    public Bitmap getImage() {
        return getImage(0);
    }

    public Bitmap getImage(int index) {
        // The array exists only once a download has finished, and its slots can still be null for
        // images that failed to load.
        return isBitmapDownloaded() ? mImgs[index] : null;
    }

    public Bitmap getImage(String url) {
        // Looks up the position of the URL in the array the last download was started with and
        // returns the bitmap at that position.
        return getImage(Arrays.asList(mUrls).indexOf(url));
    }

    /**
     * Every bitmap, including ones from the subclasses, is wrapped so that it gets the
     * pressed-state overlay.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // 押下時は半透明の黒を重ねる
        setImageDrawable(new PressedStateListDrawable(new BitmapDrawable(Resources
                .getSystem(), bitmap), 0x66000000));
    }

    protected boolean isBitmapDownloaded() {
        // True only after the download callback has run for the current URLs, because
        // downloadBitmap nulls mImgs and the callback rebuilds it with one slot per URL.
        return mUrls != null && mImgs != null && mUrls.length == mImgs.length;
    }

    protected void downloadBitmap(String url, final BitmapDownloadHandler handler) {
        downloadBitmap(new String[]{url}, handler);
    }

    protected void downloadBitmap(String[] urls, final BitmapDownloadHandler handler) {
        // The URLs are stored and the old bitmaps cleared before the task starts, so callers see
        // "not downloaded" until the callback runs.
        mUrls = urls;
        mImgs = null;
        new BitmapDownloadTask(new BitmapDownloadHandler() {
            @Override
            public void downloaded(Bitmap[] result) {
                // The result array has the same length as the URL array, which keeps
                // isBitmapDownloaded true afterwards.
                mImgs = new Bitmap[result.length];
                System.arraycopy(result, 0, mImgs, 0, result.length);
                handler.downloaded(mImgs);
            }
        }).execute(urls);
    }

    protected interface BitmapDownloadHandler {

        void downloaded(Bitmap[] result);

    }

    private static class PressedStateListDrawable extends StateListDrawable {

        private final int pressedColor;

        public PressedStateListDrawable(Drawable drawable, int pressedColor) {
            this.pressedColor = pressedColor;
            // Both states use the same drawable; the pressed look comes only from the color filter
            // in onStateChange.
            this.addState(new int[]{android.R.attr.state_pressed}, drawable);
            this.addState(new int[]{}, drawable);
        }

        @Override
        protected boolean onStateChange(final int[] states) {
            boolean isPressed = false;
            for (int state : states) {
                if (state == android.R.attr.state_pressed) {
                    isPressed = true;
                    break;
                }
            }

            if (isPressed) {
                // SRC_ATOP draws the translucent color only over the image's own non-transparent
                // pixels.
                setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                clearColorFilter();
            }
            return super.onStateChange(states);
        }

        @Override
        public boolean isStateful() {
            return true;
        }

    }

    private static class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap[]> {

        private static final String TAG = BitmapDownloadTask.class.getSimpleName();

        /**
         * The 5000 ms limit is applied separately to connecting and to reading.
         */
        private static final int TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(5);

        private final BitmapDownloadHandler mHandler;

        private BitmapDownloadTask(BitmapDownloadHandler handler) {
            mHandler = handler;
        }

        @Override
        protected Bitmap[] doInBackground(String... urls) {
            Bitmap[] result = new Bitmap[urls.length];
            // A cancelled task stops before the next URL, and AsyncTask then skips onPostExecute,
            // so the handler is not called.
            for (int i = 0; i < urls.length && !isCancelled(); i++) {
                InputStream is = null;
                String address = AMoAdBuildConfig.getImageUrl(urls[i]);
                // A URL with no mapped address leaves its slot null and does not stop the other
                // downloads.
                if (address == null) {
                    continue;
                }
                try {
                    URL url = new URL(address);
                    URLConnection connection = url.openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    is = connection.getInputStream();
                    // decodeStream returns null for data it cannot decode, which also leaves the
                    // slot null.
                    result[i] = BitmapFactory.decodeStream(is);
                } catch (IOException e) {
                    // A network failure is logged and leaves this slot null; the loop goes on to
                    // the next URL.
                    Logger.w(TAG, e);
                } catch (OutOfMemoryError e) {
                    Logger.w(TAG, e);
                    // メモリ不足の場合は残りのダウンロードを打ち切る
                    return result;
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap[] result) {
            // Runs on the main thread, so the handler can touch the view directly.
            mHandler.downloaded(result);
        }

    }

}
