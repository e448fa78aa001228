/*
 * Records touch strokes as JSON by wrapping an Activity window's Window.Callback. start swaps a
 * TouchTracker in front of the window's existing callback, and stop restores that callback; both
 * post their work to the main looper, so the swap happens later, not during the call. Every
 * Window.Callback method forwards to the wrapped callback. While the shared enabled flag is set,
 * dispatchTouchEvent first passes each relevant pointer to trackPointer. trackPointer builds a
 * per-pointer array of screen-space points and moves it into the shared completed list when the
 * pointer lifts or is cancelled. The completed list and the flag are guarded by one static lock.
 */
package io.repro.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import io.repro.android.util.JsonUtils;
import io.repro.android.util.RootViews;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TouchTracker implements Window.Callback {

    /**
     * Guards completedTouches and enabled, which other threads read and write through the static
     * accessors; activeTouches is not covered by it.
     */
    private static final Object lock = new Object();
    /**
     * Each element is one finished stroke: a JSONArray of point objects running from a "Begin"
     * point to an "Ended" or "Cancelled" point.
     */
    private static JSONArray completedTouches = new JSONArray();
    /**
     * One flag for every installed wrapper; when false, wrappers stay installed and only recording
     * stops.
     */
    private static boolean enabled = false;

    /**
     * In-progress strokes keyed by pointer id and shared by all wrappers; a down event for an id
     * already present replaces its stroke, and the older points are dropped.
     */
    private static SparseArray<JSONArray> activeTouches = new SparseArray<>();

    /**
     * Whatever callback the window had at start; it may be null, so every override checks it and
     * returns false or null instead.
     */
    private final Window.Callback delegate;
    /**
     * Held weakly so the wrapper does not keep the root view alive; once it is cleared,
     * trackPointer reports an error and records nothing.
     */
    private final WeakReference<View> targetView;

    private TouchTracker(Window.Callback delegate, View targetView) {
        this.delegate = delegate;
        this.targetView = new WeakReference<>(targetView);
    }

    /**
     * Adds the view's screen location to the view-local event position, then remaps it by display
     * rotation. For example, at ROTATION_90 with screenSize.x 1080, location (0,0) and event
     * (30,40), the point is (1080-40, 30) = (1040, 30). Any unknown rotation value gives (0,0).
     */
    private JSONObject buildTouchPoint(float eventX, float eventY, String phase, View view) {
        Point screenSize = DeviceInfo.getInstance().getScreenSize();
        int rotation = DeviceInfo.getInstance().getRotation();

        int[] loc = new int[2];
        view.getLocationOnScreen(loc);

        PointF pt;
        switch (rotation) {
            case Surface.ROTATION_0:
                pt = new PointF(loc[0] + eventX, loc[1] + eventY);
                break;
            case Surface.ROTATION_90:
                pt = new PointF(screenSize.x - (loc[1] + eventY), loc[0] + eventX);
                break;
            case Surface.ROTATION_180:
                pt = new PointF(screenSize.x - (loc[0] + eventX), screenSize.y - (loc[1] + eventY));
                break;
            case Surface.ROTATION_270:
                pt = new PointF(loc[1] + eventY, screenSize.y - (loc[0] + eventX));
                break;
            default:
                pt = new PointF();
                break;
        }

        // The double-brace HashMap is an anonymous subclass that captures pt and phase; the floats
        // are stored boxed, and the time comes from AppUtils.formatDate at build time.
        return new JSONObject(new HashMap<String, Object>() {{
            put("x", pt.x);
            put("y", pt.y);
            put("phase", phase);
            put("tracked_at", AppUtils.formatDate(new Date()));
        }});
    }

    /**
     * Swaps in a new array instead of clearing the old one. Strokes still in activeTouches are
     * kept, so a stroke that began before the clear is still added when it ends.
     */
    static void clearCompletedTouches() {
        synchronized (lock) {
            completedTouches = new JSONArray();
        }
    }

    /**
     * Each call wraps whatever callback is installed when the posted task runs, so two starts
     * stack two wrappers and record each touch twice.
     */
    static void start(final Activity activity) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Window window = activity.getWindow();
                if (window == null) {
                    Logger.logWarning("TouchTracker#start: Window is not found.");
                    return;
                }

                View rootView = RootViews.getRootView(activity);
                if (rootView == null) {
                    Logger.logWarning("TouchTracker#start: root View is not found.");
                    return;
                }

                // Coordinates are measured relative to the root view, which buildTouchPoint then
                // moves into screen space.
                TouchTracker wrapper = new TouchTracker(window.getCallback(), rootView);
                window.setCallback(wrapper);
            }
        });
    }

    private void trackPointer(MotionEvent event, int index) {
        View targetView = this.targetView.get();
        if (targetView == null) {
            Assertions.reportError("Couldn't track touch event");
            return;
        }

        // Uses the pointer id, not the index, as the key, because the id stays the same for the
        // whole gesture while a pointer's index can shift as other fingers go down or up.
        int pointerId = event.getPointerId(index);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Any down starts a fresh stroke that holds just its "Begin" point.
                JSONArray touchArray = new JSONArray();
                JSONObject startTouchPoint = buildTouchPoint(event.getX(index), event.getY(index), "Begin", targetView);
                touchArray.put(startTouchPoint);
                activeTouches.put(pointerId, touchArray);
                break;
            case MotionEvent.ACTION_MOVE:
                touchArray = activeTouches.get(pointerId);
                if (touchArray != null) {
                    try {
                        float eventX = event.getX(index);
                        float eventY = event.getY(index);
                        JSONObject lastTouchPoint = touchArray.getJSONObject(touchArray.length() - 1);
                        // A "Moved" point is appended only when hasMovedBeyondThreshold says the
                        // new position is far enough from the last stored point, so small jitter
                        // adds nothing.
                        if (hasMovedBeyondThreshold(eventX, eventY, lastTouchPoint.getDouble("x"), lastTouchPoint.getDouble("y"))) {
                            JSONObject touchPoint = buildTouchPoint(eventX, eventY, "Moved", targetView);
                            touchArray.put(touchPoint);
                        }
                    } catch (JSONException ignored) {
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up event with no matching stroke is ignored, for example when tracking was
                // enabled partway through a gesture.
                touchArray = activeTouches.get(pointerId);
                if (touchArray != null) {
                    // Only ACTION_CANCEL gives "Cancelled"; both ACTION_UP and ACTION_POINTER_UP
                    // give "Ended".
                    JSONObject endTouchPoint = buildTouchPoint(event.getX(index), event.getY(index), event.getActionMasked() == MotionEvent.ACTION_CANCEL ? "Cancelled" : "Ended", targetView);
                    touchArray.put(endTouchPoint);

                    // Only the hand-off into the shared list takes the lock; the per-pointer array
                    // is not touched by this code after this point.
                    synchronized (lock) {
                        completedTouches.put(touchArray);
                    }

                    // Removing the id means a later move for it is ignored until a new down event
                    // arrives.
                    activeTouches.remove(pointerId);
                }
                break;
        }
    }

    static void setEnabled(boolean enabled) {
        synchronized (lock) {
            TouchTracker.enabled = enabled;
        }
    }

    /**
     * Straight-line distance with a strict limit: from (100,100), a move to (250,250) is about
     * 212.1 away and is kept, while a move to (200,200) is about 141.4 away and is not.
     */
    private boolean hasMovedBeyondThreshold(double eventX, double eventY, double posX, double posY) {
        double distance = Math.sqrt(Math.pow(posX - eventX, 2.0) + Math.pow(posY - eventY, 2.0));
        return distance > 200.0;
    }

    static JSONArray getCompletedTouches() {
        synchronized (lock) {
            // Returns a copy made while holding the lock, so callers can go through it while new
            // strokes keep arriving.
            return JsonUtils.copyArray(completedTouches);
        }
    }

    /**
     * Removes one layer only, and only if the outermost callback is a TouchTracker. It restores
     * the callback that layer saved at start.
     */
    static void stop(final Activity activity) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Window window = activity.getWindow();
                if (window == null) {
                    Logger.logWarning("TouchTracker#stop: Window is not found.");
                    return;
                }

                Window.Callback callback = window.getCallback();
                if (callback instanceof TouchTracker) {
                    TouchTracker wrapper = (TouchTracker) callback;
                    window.setCallback(wrapper.delegate);
                } else {
                    // Reached when no wrapper is installed or when another callback was installed
                    // over ours; the window is left unchanged.
                    Logger.logWarning("TouchTracker#stop: Window.Callback is not of SDK's.");
                }
            }
        });
    }

    static boolean isEnabled() {
        synchronized (lock) {
            return enabled;
        }
    }

    /* <implements Window.Callback> */

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (delegate == null) return false;
        return delegate.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (delegate == null) return false;
        return delegate.dispatchKeyEvent(event);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        if (delegate == null) return false;
        return delegate.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        if (delegate == null) return false;
        return delegate.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Recording happens before delegating, so it does not depend on whether the delegate
        // consumes the event, and it never changes the return value.
        if (TouchTracker.isEnabled()) {
            int actionMasked = event.getActionMasked();
            int actionIndex = event.getActionIndex();

            // One MOVE or CANCEL event carries every active pointer, so each pointer is tracked.
            // Other actions concern only the pointer at getActionIndex.
            if (actionMasked == MotionEvent.ACTION_MOVE || actionMasked == MotionEvent.ACTION_CANCEL) {
                // ACTION_MOVE と ACTION_CANCEL の場合はすべてのポインタをトラッキングする
                int pointerCount = event.getPointerCount();
                for (int index = 0; index < pointerCount; index++) {
                    trackPointer(event, index);
                }
            } else {
                trackPointer(event, actionIndex);
            }
        }

        // Same null-delegate rule as the other overrides: without a delegate, the event is
        // reported as not handled.
        if (delegate == null) return false;
        return delegate.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        if (delegate == null) return false;
        return delegate.dispatchTrackballEvent(event);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (delegate != null) {
            delegate.onActionModeFinished(mode);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (delegate != null) {
            delegate.onActionModeStarted(mode);
        }
    }

    @Override
    public void onAttachedToWindow() {
        if (delegate != null) {
            delegate.onAttachedToWindow();
        }
    }

    @Override
    public void onContentChanged() {
        if (delegate != null) {
            delegate.onContentChanged();
        }
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (delegate == null) return false;
        return delegate.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        // Returns null with no delegate, so no panel view is supplied.
        if (delegate == null) return null;
        return delegate.onCreatePanelView(featureId);
    }

    @Override
    public void onDetachedFromWindow() {
        if (delegate != null) {
            delegate.onDetachedFromWindow();
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (delegate == null) return false;
        return delegate.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (delegate == null) return false;
        return delegate.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        if (delegate != null) {
            delegate.onPanelClosed(featureId, menu);
        }
    }

    @Override
    public boolean onPreparePanel(int featureId, View v, Menu menu) {
        if (delegate == null) return false;
        return delegate.onPreparePanel(featureId, v, menu);
    }

    @Override
    public boolean onSearchRequested() {
        if (delegate == null) return false;
        return delegate.onSearchRequested();
    }

    /**
     * Overload that passes the SearchEvent through unchanged.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public boolean onSearchRequested(SearchEvent event) {
        if (delegate == null) return false;
        return delegate.onSearchRequested(event);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        if (delegate != null) {
            delegate.onWindowAttributesChanged(attrs);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (delegate != null) {
            delegate.onWindowFocusChanged(hasFocus);
        }
    }

    @TargetApi(11)
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        // Returns null with no delegate, so this wrapper starts no action mode of its own.
        if (delegate == null) return null;
        return delegate.onWindowStartingActionMode(callback);
    }

    @TargetApi(23)
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        if (delegate == null) return null;
        // Passes the action-mode type through unchanged, next to the one-argument overload above.
        return delegate.onWindowStartingActionMode(callback, type);
    }

    /* </implements Window.Callback> */

}
