/*
 * Holds one eagerly created instance that records the screen size once, in portrait order, and
 * answers free-storage and network-type queries. As a TaskExecutor frame listener, it reads the
 * display rotation on every frame after register has been called. It notifies the
 * RotationListeners it holds only when the rotation changes. Until the first frame is read,
 * getRotation returns -1.
 */
package io.repro.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class DeviceInfo implements TaskExecutor.FrameListener {

    /**
     * Built when the class loads, so the application from AppUtils must be available before
     * DeviceInfo is first used.
     */
    private static final DeviceInfo INSTANCE = new DeviceInfo(AppUtils.getApplication());

    private final Context context;
    private final Point screenSize;

    @TargetApi(13)
    private DeviceInfo(Context context) {
        this.context = context;
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay = windowManager.getDefaultDisplay();
        final Point size = new Point();
        // getRealSize, from API 17, includes system decorations; the older getSize leaves them
        // out.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            defaultDisplay.getRealSize(size);
        } else {
            defaultDisplay.getSize(size);
        }
        // The size is stored as (shorter, longer). For example, a 1920x1080 reading is stored as
        // (1080, 1920).
        if (size.x < size.y) {
            screenSize = size;
        } else {
            screenSize = new Point(size.y, size.x);
        }
    }

    static DeviceInfo getInstance() {
        return INSTANCE;
    }

    @SuppressLint("NewApi")
    static boolean hasEnoughStorage() {
        // Measures free space on the data partition.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        long sdAvailableSize;
        if (Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT) {
            // The long getters exist from API 18. The older path casts both ints to long before
            // multiplying so the product cannot overflow int.
            sdAvailableSize = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
        } else {
            sdAvailableSize = ((long) statFs.getBlockSize()) * ((long) statFs.getAvailableBlocks());
        }
        // The threshold is 100 MiB, or 104857600 bytes.
        return sdAvailableSize >= (100L * 1024 * 1024);
    }

    /**
     * Starts at -1, so the first rotation read successfully counts as a change and notifies
     * listeners.
     */
    private int lastRotation = -1;
    private final Object rotationLock = new Object();

    @Override
    public void onFrame(long currentTime) {
        int currentRotation = -1;
        try {
            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            currentRotation = wm.getDefaultDisplay().getRotation();
        } catch (Throwable t) {
            // A failed read skips this frame and leaves lastRotation unchanged.
            Assertions.reportErrorWithCause("Failed to get rotation", t);
            return;
        }
        // The compare and set happen under one lock, so a given change is announced by only one
        // thread.
        synchronized (rotationLock) {
            if (lastRotation == currentRotation) {
                return;
            }
            lastRotation = currentRotation;
        }
        Logger.logDebug("Device rotated: " + currentRotation);
        // Iterating over a copy lets callbacks add or remove listeners and run without holding the
        // list lock.
        List<RotationListener> copiedCallbacks = null;
        synchronized (callbacks) {
            copiedCallbacks = new ArrayList<>(callbacks);
        }
        for (RotationListener cb : copiedCallbacks) {
            if (cb != null) {
                cb.onRotationChanged(currentRotation);
            } else {
                Assertions.reportError("Callback object is null");
            }
        }
    }

    private final List<RotationListener> callbacks = new ArrayList<>();

    void addRotationListener(RotationListener rotationListener) {
        synchronized (callbacks) {
            // Duplicates by equals are ignored, so a listener added twice is called once.
            if (!callbacks.contains(rotationListener)) {
                callbacks.add(rotationListener);
            }
        }
    }

    void removeRotationListener(RotationListener rotationListener) {
        synchronized (callbacks) {
            if (callbacks.contains(rotationListener)) {
                callbacks.remove(rotationListener);
            }
        }
    }

    interface RotationListener {
        void onRotationChanged(int rotation);
    }

    int getRotation() {
        synchronized (rotationLock) {
            return lastRotation;
        }
    }

    void register() {
        TaskExecutor.getInstance().addListener(this);
    }

    Point getScreenSize() {
        return screenSize;
    }

    /**
     * Returns "unknown" when there is no active network or the mobile subtype cannot be read.
     * Bluetooth, ethernet and wifi give their lower-cased type name, mobile gives "4g" or "3g",
     * and any other type gives "".
     */
    String getNetworkType() {
        String networkType = "";

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo == null) {
            return "unknown";
        }

        switch (activeNetworkInfo.getType()) {
            case ConnectivityManager.TYPE_BLUETOOTH:
            case ConnectivityManager.TYPE_ETHERNET:
                networkType = activeNetworkInfo.getTypeName().toLowerCase(Locale.US);
                break;
            case ConnectivityManager.TYPE_MOBILE:
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                int mobileType;
                try {
                    mobileType = telephonyManager.getNetworkType();
                } catch (SecurityException e) {
                    // Without READ_PHONE_STATE (targetSdk 30 and up) the mobile type is not known.
                    return "unknown";
                }
                // Only LTE, eHRPD and HSPA+ count as "4g"; every other mobile subtype, including
                // unknown, maps to "3g".
                switch (mobileType) {
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        networkType = "4g";
                        break;
                    default:
                        networkType = "3g";
                }
                break;
            case ConnectivityManager.TYPE_WIFI:
                networkType = activeNetworkInfo.getTypeName().toLowerCase(Locale.US);
                break;
        }

        Logger.logVerbose(networkType);

        return networkType;
    }

}
