/*
 * Makes sure only one AdLoader runs per zone ID at a time and attaches ad views to it. start
 * creates and launches a loader when its zone has none, and registers the view in either case. The
 * loader's finish callback removes it from the map, so the next start for that zone begins a new
 * load. registerView, unregisterView and resume act only on a loader that is still running. All
 * map access is guarded by the manager's monitor.
 */
package com.amoad;

import android.content.Context;

import com.amoad.common.Threads;

import java.util.HashMap;
import java.util.Map;

final class AdLoaderManager {

    private static AdLoaderManager sInstance;

    /**
     * Holds only loaders that have not finished yet, keyed by zone ID.
     */
    private final Map<String, AdLoader> mLoaders = new HashMap<>();

    private AdLoaderManager() {
    }

    public static final synchronized AdLoaderManager getInstance() {
        if (sInstance == null) {
            sInstance = new AdLoaderManager();
        }
        return sInstance;
    }

    public synchronized void start(Context context, String zoneId, AMoAdView adView) {
        if (context == null || zoneId == null || adView == null) {
            return;
        }
        AdLoader loader = mLoaders.get(zoneId);
        if (loader == null) {
            // Built with the application context, so a finished or long-running loader does not
            // keep an Activity alive. The network timeout is taken from the view that triggers the
            // load; views that join later keep the first view's value.
            loader = new AdLoader(
                    context.getApplicationContext(),
                    zoneId,
                    adView.getNetworkTimeoutMillis(),
                    new AdLoader.OnLoadFinishListener() {

                        @Override
                        public void onLoadFinish(AdLoader loader, String zoneId) {
                            // The loader finishes on its own thread, so the removal locks the same
                            // monitor as the synchronized methods.
                            synchronized (AdLoaderManager.this) {
                                mLoaders.remove(zoneId);
                            }
                        }

                    });
            mLoaders.put(zoneId, loader);
            // The loader is put in the map before its thread starts, so a fast finish still finds
            // the entry it removes.
            Threads.startWithMinPriority(loader);
        }
        loader.register(adView);
    }

    public synchronized void registerView(String zoneId, AMoAdView adView) {
        if (zoneId == null || adView == null) {
            return;
        }
        AdLoader loader = mLoaders.get(zoneId);
        // No load is started here; if the zone has no running loader, the view is not registered.
        if (loader != null) {
            loader.register(adView);
        }
    }

    public synchronized void unregisterView(String zoneId, AMoAdView adView) {
        if (zoneId == null || adView == null) {
            return;
        }
        AdLoader loader = mLoaders.get(zoneId);
        if (loader != null) {
            loader.unregister(adView);
        }
    }

    public synchronized void resume(String zoneId) {
        if (zoneId == null) {
            return;
        }
        AdLoader loader = mLoaders.get(zoneId);
        if(loader != null) {
            // A call for a zone with no running loader does nothing.
            loader.resume();
        }
    }

}
