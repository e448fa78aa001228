package io.repro.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Keeps the process alive for a while after the app went to the background, so that the session
 * is saved and its files are uploaded. It stops by itself when that time is over, or when an
 * activity resumes.
 */
public final class ReproService extends Service {

    private static final String EXTRA_DURATION = "io.repro.android.ReproService.duration";

    private final Handler handler = new Handler(Looper.getMainLooper());

    static void start(Context context, int durationMillis) {
        Intent intent = new Intent(context, ReproService.class).putExtra(EXTRA_DURATION, durationMillis);
        try {
            context.startService(intent);
        } catch (IllegalStateException | SecurityException e) {
            // The system may refuse a service started from the background.
            Logger.logWarningWithError("Couldn't start ReproService", e);
        }
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, ReproService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        int duration = intent == null ? 0 : intent.getIntExtra(EXTRA_DURATION, 0);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf(startId);
            }
        }, duration);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
