/*
 * Captures frames of the current activity's view tree into one reusable bitmap and hands them to
 * registered listeners. captureFrame sizes the bitmap on the caller's thread and then draws the
 * root view on the view's UI thread, where the masker, recorder and clip writer are given the
 * tree. It finishes on the caller's Looper, painting masks, content and clip data before each
 * listener gets the bitmap and capture time. bitmapLock guards the shared bitmap, canvas and
 * listener list across these threads. onScroll raises a flag that the next frame consumes.
 */
package io.repro.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import io.repro.android.message.MessageViews;
import io.repro.android.recording.ActivityRecorder;
import io.repro.android.recording.ClipWriter;
import io.repro.android.recording.ContentRenderer;
import io.repro.android.recording.SensitiveMasker;
import io.repro.android.util.RootViews;

import java.util.ArrayList;
import java.util.List;

final class ScreenCapture implements ScrollMonitor.ScrollCallback {

    /**
     * The masker, recorder and writer are handed the root view in the UI-thread stage and paint
     * onto frameCanvas in a later stage. contentRenderer is used only for painting.
     */
    private final SensitiveMasker sensitiveMasker = new SensitiveMasker();
    private final ActivityRecorder overlayRenderer = new ActivityRecorder();
    private final ContentRenderer contentRenderer = new ContentRenderer();
    private final ClipWriter clipWriter = new ClipWriter();
    /**
     * Guards frameBitmap, frameCanvas and frameListeners across the caller's thread, the UI thread
     * and the final handler stage.
     */
    private final Object bitmapLock    = new Object();
    /**
     * Sized to the root view, except after a floating-window mask swaps in a screen-sized bitmap.
     * Any size mismatch makes the next captureFrame allocate a new one.
     */
    private Bitmap frameBitmap = null;
    private final Canvas frameCanvas = new Canvas();
    /**
     * maskPaint fills masked areas in gray. overlayPaint starts transparent, and its colour is
     * reset to the message or progress background before each use.
     */
    private final Paint maskPaint = new Paint();
    private final Paint overlayPaint = new Paint();

    interface FrameListener {
        void onFrame(Bitmap bitmap, long serverTime);
    }

    private final List<FrameListener> frameListeners = new ArrayList<>();
    /**
     * Set by onScroll and cleared by the next frame that runs; guarded by redrawLock.
     */
    private boolean redrawRequested = false;
    private final Object redrawLock = new Object();

    /**
     * Static, so it is shared by all instances. 0 means not yet read, so the density of the first
     * activity measured is kept for the rest of the process.
     */
    private static float cachedDensity;

    ScreenCapture() {
        maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        maskPaint.setAntiAlias(true);
        maskPaint.setFilterBitmap(true);
        maskPaint.setDither(true);
        maskPaint.setColor(Color.GRAY);

        overlayPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        overlayPaint.setAntiAlias(true);
        overlayPaint.setFilterBitmap(true);
        overlayPaint.setDither(true);
        overlayPaint.setColor(0x00000000);
    }

    /**
     * Acts only on floating windows. It builds a screen-sized bitmap filled with gray and draws
     * the window's frame at its on-screen position, so everything outside the window is masked.
     * The old bitmap is recycled and the canvas is rebound to the new one. API 17 and up use the
     * real display size; older releases use getSize.
     */
    @SuppressLint("NewApi")
    private void drawFloatingWindowMask(View targetView, Activity currentActivity) {
        if (!currentActivity.getWindow().isFloating()) {
            return;
        }

        WindowManager wm = (WindowManager) currentActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screen = new Point();
        if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT) {
            display.getRealSize(screen);
        } else {
            display.getSize(screen);
        }

        Bitmap drawableBitmap = Bitmap.createBitmap(screen.x, screen.y, Bitmap.Config.ARGB_8888);
        frameCanvas.setBitmap(drawableBitmap);
        frameCanvas.drawRect(0, 0, screen.x, screen.y, maskPaint);

        int[] location = new int[2];
        targetView.getLocationOnScreen(location);
        frameCanvas.drawBitmap(frameBitmap, location[0], location[1], null);

        releaseBitmap();
        frameBitmap = drawableBitmap;
        frameCanvas.setBitmap(frameBitmap);
    }

    private float getDensity(Activity activity) {
        if(cachedDensity == 0){
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            cachedDensity = metrics.density;
        }
        return cachedDensity;
    }

    /**
     * Fills the message view's on-screen rectangle with its background colour, then draws the view
     * there; restoreToCount removes the translation afterwards. A hidden view draws nothing.
     */
    private void drawMessageView() {
        View messageView = MessageViews.getInstance().getMessageView();
        if (messageView == null) {
            Assertions.reportError("message view should be not-null");
            return;
        }
        if (messageView.getVisibility() != View.VISIBLE) {
            return;
        }

        int[] location = new int[2];
        messageView.getLocationOnScreen(location);

        overlayPaint.setColor(MessageViews.getInstance().getMessageBackgroundColor());
        frameCanvas.drawRect(
                location[0], location[1],
                location[0] + messageView.getWidth(), location[1] + messageView.getHeight(),
                overlayPaint);

        int count = frameCanvas.save();
        frameCanvas.translate(location[0], location[1]);
        messageView.draw(frameCanvas);
        frameCanvas.restoreToCount(count);
    }

    /**
     * Unbinds the canvas before recycling, so the canvas is not left pointing at a recycled
     * bitmap.
     */
    private void releaseBitmap() {
        frameCanvas.setBitmap(null);

        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
    }

    /**
     * A message view takes precedence; the progress view is drawn only when there is no message
     * view.
     */
    private void drawOverlay(Activity activity) {
        if (MessageViews.getInstance().getMessageView() != null) {
            drawMessageView();
        } else {
            drawProgressView(activity);
        }
    }

    /**
     * Unlike the message view, the progress view's background covers the whole screen before the
     * view itself is drawn at its location.
     */
    @TargetApi(13)
    private void drawProgressView(Activity activity) {
        View progressView = MessageViews.getInstance().getProgressView();
        if (progressView == null) {
            Assertions.reportError("progress view should be not-null");
            return;
        }
        if (progressView.getVisibility() != View.VISIBLE) {
            return;
        }

        WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(screenSize);
        } else {
            display.getSize(screenSize);
        }

        // Paint the whole screen with the progress background color.
        overlayPaint.setColor(MessageViews.getInstance().getProgressBackgroundColor());
        frameCanvas.drawRect(0, 0, screenSize.x, screenSize.y, overlayPaint);

        int[] location = new int[2];
        progressView.getLocationOnScreen(location);

        int count = frameCanvas.save();
        frameCanvas.translate(location[0], location[1]);
        progressView.draw(frameCanvas);
        frameCanvas.restoreToCount(count);
    }

    @Override
    public void onScroll() {
        synchronized (redrawLock) {
            redrawRequested = true;
        }
    }

    /**
     * The calling thread needs a Looper, because the last stage posts back through a Handler on
     * it; Activity.isDestroyed needs API 17. No frame is taken when the root view is missing or
     * not laid out yet, since a bitmap of size 0 can't be created.
     */
    @TargetApi(17)
    void captureFrame(final Activity activity) {
        if (activity == null) {
            return;
        }

        final View rootView = RootViews.getRootView(activity);
        if (rootView == null ||
                rootView.getWidth() == 0 || rootView.getHeight() == 0) {
            return;
        }

        // Reallocated under the lock when the root view's size changes, for example after
        // rotation, so stages that hold the lock never see a half-swapped bitmap.
        if (frameBitmap == null
                || frameBitmap.getWidth() != rootView.getWidth()
                || frameBitmap.getHeight() != rootView.getHeight()) {
            synchronized (bitmapLock) {
                Logger.logInfo("create new Bitmap object");
                releaseBitmap();
                frameBitmap = Bitmap.createBitmap(
                        rootView.getWidth(), rootView.getHeight(),
                        Bitmap.Config.ARGB_8888);
                frameCanvas.setBitmap(frameBitmap);
            }
        }

        final Handler handler = new Handler(Looper.myLooper());
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isDestroyed()) {
                    return;
                }

                // Frames taken while scrolling are skipped unless scroll recording is enabled.
                boolean needsToSkip, needsToRedraw;
                // Reads and clears the flag in one step, so a scroll reported while this frame is
                // being drawn counts toward the next frame.
                synchronized (redrawLock) {
                    needsToSkip = redrawRequested && ! ReproConfig.recordingSettings.isScrollRecordable();
                    needsToRedraw = redrawRequested;
                    redrawRequested = false;
                }
                if (needsToSkip) {
                    return;
                }

                boolean msgViewDrawn = false;

                long serverTime;
                synchronized (bitmapLock) {
                    int count = frameCanvas.save();
                    try {
                        // computeScroll updates the scroll offsets, and translating by their
                        // negatives puts the visible region at the canvas origin.
                        rootView.computeScroll();
                        frameCanvas.translate(-rootView.getScrollX(), -rootView.getScrollY());

                        rootView.draw(frameCanvas);
                        serverTime = System.currentTimeMillis();
                    } catch (Exception e) {
                        Logger.logError(e.getLocalizedMessage());
                        return;
                    } finally {
                        frameCanvas.restoreToCount(count);
                    }

                    View messageView = MessageViews.getInstance().getMessageView();
                    View progressView = MessageViews.getInstance().getProgressView();

                    // needsToRedraw tells each collector that a scroll happened since the previous
                    // frame.
                    sensitiveMasker.mask(rootView, ReproConfig.recordingSettings.getSensitiveViews(), needsToRedraw);
                    overlayRenderer.record(rootView, needsToRedraw);
                    clipWriter.write(rootView, getDensity(activity), WebViewTracker.getScale(),needsToRedraw);

                    // With an overlay up, the masks go on first and the overlay on top of them,
                    // all here on the UI thread. Otherwise the masks are painted in the final
                    // stage.
                    if (messageView != null || progressView != null) {
                        sensitiveMasker.draw(frameCanvas, maskPaint);
                        overlayRenderer.draw(frameCanvas, maskPaint);
                        drawFloatingWindowMask(rootView, activity);
                        drawOverlay(activity);
                        msgViewDrawn = true;
                    }
                }

                final boolean overlaysDrawn = msgViewDrawn;

                // The final stage runs on the caller's thread. Listeners receive the shared bitmap
                // itself, which the next frame draws over, together with the time read right after
                // the root view was drawn.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (bitmapLock) {
                            if (!overlaysDrawn) {
                                sensitiveMasker.draw(frameCanvas, maskPaint);
                                overlayRenderer.draw(frameCanvas, maskPaint);
                                drawFloatingWindowMask(rootView, activity);
                            }
                            contentRenderer.render(frameCanvas, maskPaint);
                            clipWriter.write(frameCanvas, maskPaint);
                            for (FrameListener l : frameListeners) {
                                l.onFrame(frameBitmap, serverTime);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Ignores a listener that is already present. Holding bitmapLock keeps the list from changing
     * while the final stage iterates over it.
     */
    void addFrameListener(FrameListener listener) {
        synchronized (bitmapLock) {
            if (!frameListeners.contains(listener)) {
                frameListeners.add(listener);
            }
        }
    }

}
