/*
 * Public entry point of the SDK. One lazily created instance opens walls and runs setup, while
 * static methods turn app events into requests for a RetryQueue. Each event method takes the
 * context held by a QueueProvider and reads the mode bits from SdkSettings. If the needed bit is
 * clear it returns with a warning; otherwise it adds a request and runs the queue on a fresh
 * single-thread executor, so network work leaves the caller's thread. Bit 1 gates achieve,
 * multiAchieve and purchase (and so childAchieve and sendInstall), bit 2 gates monthlyIn and
 * monthlyOut, and payInApp queues one request per set bit. initialize is where SdkSettings.init
 * receives the media id, key, mode and environment that the other methods later read through
 * getInstance.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.jalnedor.appdriver.sdk.ADAServiceOption;

public final class AdaCore {
    public static HashMap redirectParams;
    /**
     * Set by setIndividualParams and read once by getOfferWallLayout (or an ADAService launch),
     * which clears it whether the wall opens or an exception is caught.
     */
    public static HashMap individualParams;

    private static AdaCore instance;

private AdaCore() {
}

/**
 * Runs on a new single-thread executor so the settings fetch in OfferWallTask stays off the
 * caller's thread. The executor is shut down once the task is queued, so its thread ends with it.
 */
public void launch(Activity act, Bundle bundle) {
    ExecutorService es = Executors.newSingleThreadExecutor();
    es.execute(new OfferWallTask(this,
            act, bundle));
    es.shutdown();
}

/**
 * Any orientation other than landscape, including undefined, is reported as "portrait"; the result
 * goes into the wall bundle's "orientation" key.
 */
private static String getOrientation(Context ctx) {
    int orientation = ctx.getResources().getConfiguration().orientation;

    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        return "landscape";
    } else {
        return "portrait";
    }
}

/**
 * Builds the offer wall view synchronously on the caller's thread, unlike the open methods, which
 * go through launch and an executor. Returns null when the super switch is off, when the action is
 * not valid, or when an exception is caught, so callers must handle a null layout.
 */
public static FrameLayout getOfferWallLayout(Activity act, int campaignId,
    String identifier) {
    String msg = "AppDriver SDK open OfferWall failed!";
    FrameLayout layout = null;

    try {
        Log.i("appdriver-log", "AppDriver SDK open OfferWall start");
        SdkSettings settings = SdkSettings.getInstance(act);
        if (settings.isSuperSwitchOn()) {
            Bundle bundle = new Bundle();
            // The campaign id goes under "media_id" here, while openWall puts it under
            // "cross_media_id".
            bundle.putInt("media_id", campaignId);
            bundle.putString("identifier", identifier);
            bundle.putString("requestType", RequestType.REWARD_INDEX_I.name());
            if (individualParams != null) {
                bundle.putSerializable("individual", individualParams);
                individualParams = null;
            }
            OfferWallItemAction action = new OfferWallItemAction(bundle);
            if (action.isValid()) {
                layout = action.getLayout(act);
            }
        }
        Log.i("appdriver-log", "AppDriver SDK open OfferWall end");
        return layout;
    } catch (SdkException e) {
        Log
                .e("appdriver-log", msg, e);
    } catch (Throwable e) {
        msg = "AppDriver SDK internal error";
        Log.e("appdriver-log", msg, e);
    }
    // Reached only after a catch, since the success path returns above; clearing here keeps a
    // failed open from carrying the parameters into the next one.
    individualParams = null;
    return layout;
}

/**
 * synchronized so two threads calling at once cannot both see null and create separate instances.
 */
public static synchronized AdaCore getInstance() {
    if (instance == null) {
        instance = new AdaCore();
    }
    return instance;
}

/**
 * Needs the "click_id" and "advertisement" values that SetupTask stores from the launching deep
 * link; if either was never stored, nothing is queued.
 */
public static void multiAchieve(Context ctx) {
    String msg = "Communication failed";
	QueueProvider queueProvider = new QueueProvider(ctx);

    try {
        Context context = queueProvider.contextRef.get();
        // The context is held weakly; if it has already been collected there is nothing to send
        // from, so the method returns without logging.
        if (context == null) {
            return;
        }

        SdkSettings settings = SdkSettings.getInstance(context);
        int mode = settings.mode;

        PrefStore prefStore = new PrefStore(context);

        String clickId = prefStore.getString("click_id", null);
        String advertisement = prefStore.getString("advertisement", null);

        // Example: mode 1 or 3 passes; mode 2 or 0 logs a warning and returns.
        if ((mode & 1) != 1) {
            msg = "can not execute under indicated mode";
            Log.w("appdriver-log", msg);
            return;
        }
        if (clickId == null || advertisement == null) {
            msg  = "missing required parameter for multiAchieve request";
            Log.w("appdriver-log", msg);
            return;
        }

        RetryQueue queue = queueProvider.createRetryQueue(context);
        AbstractRequest request = new MultiAchieveRequest(advertisement, clickId);
        queue.addRequest(request);
        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(queue);
        es.shutdown();
    } catch (SdkException e) {
        Log.e("appdriver-log", msg, e);
    } catch (Throwable e) {
        msg = "AppDriver SDK internal error";
        Log.e("appdriver-log", msg, e);
    }
}

public static void achieve(Context ctx, String advertisement) {
    String msg = "Communication failed";
	QueueProvider queueProvider = new QueueProvider(ctx);

    try {
        Context context = queueProvider.contextRef.get();
        if (context == null) {
            return;
        }

        SdkSettings settings = SdkSettings.getInstance(context);
        int mode = settings.mode;

        if ((mode & 1) != 1) {
            msg = "can not execute under indicated mode";
            Log.w("appdriver-log", msg);
            return;
        }

        PrefStore prefStore = new PrefStore(context);
        // Unlike the other event methods, achieve restores requests that an aborted run saved
        // under "QUEUE_REQ" and puts the new request behind them. restoreQueue returns null when
        // nothing was saved, and RetryQueue then starts from an empty list.
        List savedRequests = prefStore.restoreQueue();
        RetryQueue queue = new RetryQueue(queueProvider.contextRef.get(), savedRequests);
        AbstractRequest request = new AchieveRequest(advertisement);
        queue.addRequest(request);
        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(queue);
        es.shutdown();
    } catch (SdkException e) {
        Log.e("appdriver-log", msg, e);
    } catch (Throwable e) {
        msg = "AppDriver SDK internal error";
        Log.e("appdriver-log", msg, e);
    }
}

public static void purchase(Context ctx, String goodId, String orderId) {
    String msg = "Communication failed";
	QueueProvider queueProvider = new QueueProvider(ctx);

    try {
        Context context = queueProvider.contextRef.get();
        if (context == null) {
            return;
        }

        SdkSettings settings = SdkSettings.getInstance(context);
        int mode = settings.mode;

        if ((mode & 1) != 1) {
            msg = "can not execute under indicated mode";
            Log.w("appdriver-log", msg);
            return;
        }

        RetryQueue queue = queueProvider.createRetryQueue(context);
        // Both ids go into AchieveRequest; sendInstall passes "install" as the order id, and
        // childAchieve passes the item identifier or null.
        AbstractRequest request = new AchieveRequest(goodId, orderId);
        queue.addRequest(request);
        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(queue);
        es.shutdown();
    } catch (SdkException e) {
        Log.e("appdriver-log", msg, e);
    } catch (Throwable e) {
        msg = "AppDriver SDK internal error";
        Log.e("appdriver-log", msg, e);
    }
}

/**
 * Queued like purchase, as an AchieveRequest for the identifier (and item, if given).
 */
public static void childAchieve(Context ctx, String identifier) {
    purchase(ctx, identifier, null);
}

public static void childAchieve(Context ctx, String identifier, String itemIdentifier) {
    purchase(ctx, identifier, itemIdentifier);
}

public static void payInApp(Context ctx, String goodId, String orderId,
    float price, int count, String currency) {
    String msg = "Communication failed";
	QueueProvider queueProvider = new QueueProvider(ctx);

    try {
        Context context = queueProvider.contextRef.get();
        if (context == null) {
            return;
        }

        RetryQueue queue = queueProvider.createRetryQueue(context);
        SdkSettings settings = SdkSettings.getInstance(context);
        int mode = settings.mode;

        // Any positive mode passes this first check; each bit below then adds its own request.
        if (mode <= 0) {
            msg = "can not execute under indicated mode";
            Log.w("appdriver-log", msg);
            return;
        }

        // Example: mode 3 queues GyroPayRequest first, then PayRequest; mode 1 queues only
        // PayRequest; mode 4 passes the check above but adds nothing, so the queue runs with only
        // what it already held.
        if ((mode & 2) == 2) {
            AbstractRequest gyroRequest =
                    new GyroPayRequest(goodId, orderId, price, count, currency);
            queue.addRequest(gyroRequest);
        }
        if ((mode & 1) == 1) {
            AbstractRequest request =
                    new PayRequest(goodId, orderId, price, count, currency);
            queue.addRequest(request);
        }
        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(queue);
        es.shutdown();
    } catch (SdkException e) {
        Log.e("appdriver-log", msg, e);
    }
}

/**
 * Copies the caller's map, so later changes to it do not reach the stored parameters; a null map
 * leaves any earlier parameters in place.
 */
public static void setIndividualParams(Map parameters) {
    if (parameters != null) {
        individualParams = new HashMap();
        individualParams.putAll(parameters);
    }
}

public static void monthlyIn(Context ctx, String advertisement) {
    String msg = "Communication failed";
	QueueProvider queueProvider = new QueueProvider(ctx);

    try {
        Context context = queueProvider.contextRef.get();
        if (context == null) {
            return;
        }

        SdkSettings settings = SdkSettings.getInstance(context);
        int mode = settings.mode;

        // Only bit 2 counts here: mode 2 or 3 passes, while mode 1 returns with a warning.
        if ((mode & 2) != 2) {
            msg = "can not execute under indicated mode";
            Log.w("appdriver-log", msg);
            return;
        }

        RetryQueue queue = queueProvider.createRetryQueue(context);
        AbstractRequest request = new GyroMonthlyInRequest(advertisement);
        queue.addRequest(request);
        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(queue);
        es.shutdown();
    } catch (SdkException e) {
        Log.e("appdriver-log", msg, e);
    } catch (Throwable e) {
        msg = "AppDriver SDK internal error";
        Log.e("appdriver-log", msg, e);
    }
}

/**
 * Same gate as monthlyIn: bit 2 must be set.
 */
public static void monthlyOut(Context ctx, String value) {
    String msg = "Communication failed";
	QueueProvider queueProvider = new QueueProvider(ctx);

    try {
        Context context = queueProvider.contextRef.get();
        if (context == null) {
            return;
        }

        SdkSettings settings = SdkSettings.getInstance(context);
        int mode = settings.mode;

        if ((mode & 2) != 2) {
            msg = "can not execute under indicated mode";
            Log.w("appdriver-log", msg);
            return;
        }

        RetryQueue queue = queueProvider.createRetryQueue(context);
        AbstractRequest request = new GyroMonthlyOutRequest(value);
        queue.addRequest(request);
        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(queue);
        es.shutdown();
    } catch (SdkException e) {
        Log.e("appdriver-log", msg, e);
    } catch (Throwable e) {
        msg = "AppDriver SDK internal error";
        Log.e("appdriver-log", msg, e);
    }
}

/**
 * Settings are initialized on the caller's thread with the application context. SetupTask then
 * runs on its own executor for the remote settings fetch and the first achieve requests; the
 * activity is passed along so its launch intent can be read.
 */
public void initialize(Activity act, int mediaId, String secretKey, int env,
    ADAServiceOption option) {
    String msg = "AppDriver SDK setup failed";

    try {
        Context ctx = act.getApplicationContext();

        if (option != null) {
            SdkSettings.init(ctx, mediaId, secretKey, option.mode, env);
            // The option fields are written onto the instance that init has just set up;
            // verboseMode true becomes "1", false becomes null.
            SdkSettings.getInstance(ctx).verbose =
                    option.verboseMode ? "1" : null;
            SdkSettings.getInstance(ctx).uuid = option.identifier;
            SdkSettings.getInstance(ctx).refreshTime = option.refreshTime;
        } else {
            // Without options, mode 0 is passed, and SetupTask stops before storing link data or
            // queueing requests if the mode is still 0 after its refresh.
            SdkSettings.init(ctx, mediaId, secretKey, 0, env);
        }

        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(new SetupTask(this, ctx, act));
        es.shutdown();
    } catch (SdkException e) {
        Log.e("appdriver-log", msg, e);
    } catch (Throwable e) {
        msg = "AppDriver SDK internal error";
        Log.e("appdriver-log", msg, e);
    }
}

/**
 * Orientation is read from the activity's configuration at the moment of the call.
 */
public final void openCrossWall(Activity act, int campaignId) {
    openCrossWallWithOrientation(act, campaignId, getOrientation(act));
}

/**
 * The caller's identifier is sent as "identifier", in place of the stored one.
 */
public final void openCrossWall(Activity act, int campaignId, String identifier) {
    openWall(act, campaignId, getOrientation(act), identifier, RequestType.REWARD_CROSSWALL_XI);
}

public final void openCrossWallWithOrientation(Activity act, int campaignId,
    String orientation) {
    openWall(act, campaignId, orientation, null, RequestType.REWARD_CROSSWALL_XI);
}

public final void openInterstitial(Activity act, int campaignId) {
    openInterstitialWithOrientation(act, campaignId, getOrientation(act));
}

/**
 * The caller's identifier is sent as "identifier", in place of the stored one.
 */
public final void openInterstitial(Activity act, int campaignId, String identifier) {
    openWall(act, campaignId, getOrientation(act), identifier, RequestType.REWARD_INTERSTATIAL_SI);
}

public final void openInterstitialWithOrientation(Activity act, int campaignId,
    String orientation) {
    openWall(act, campaignId, orientation, null, RequestType.REWARD_INTERSTATIAL_SI);
}

/**
 * Common path for cross walls and interstitials. The request type travels as its enum name, so
 * readers of the bundle match it by name, and the identifier key is left out entirely when null.
 */
private void openWall(Activity act, int campaignId, String orientation, String identifier,
    RequestType type) {
    Bundle bundle = new Bundle();
    bundle.putInt("cross_media_id", campaignId);
    bundle.putString("orientation", orientation);
    if (identifier != null) {
        bundle.putString("identifier", identifier);
    }
    bundle.putString("requestType", type.name());
    launch(act, bundle);
}

/**
 * Same gate and request as purchase, with "install" in the order id slot.
 */
public final void sendInstall(Context ctx, String value) {
    purchase(ctx, value, "install");
}
}
