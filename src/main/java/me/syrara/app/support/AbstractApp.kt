package me.syrara.app.support

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import io.repro.android.Repro
import timber.log.Timber

/**
 * The application context, set by AbstractApp.onCreate before anything else of the app runs.
 */
lateinit var appContext: Context
    private set

/**
 * The activity most recently created or resumed, while it lives.
 */
val topActivity: Activity? get() = ApplicationExtra.topActivity

/**
 * Base of the app's Application: sets up what the support layer reads (appContext, the crash
 * handler, the top activity, logging), asks for the search chips (RemoteConfig.sync), then hands
 * over to [initApplication].
 */
abstract class AbstractApp : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        ApplicationExtra.APP_INSTANCE = this
        // (a process that creates the app again, as tests do, keeps one handler and one tree)
        if (Thread.getDefaultUncaughtExceptionHandler() !== ApplicationExtra) {
            ApplicationExtra.defaultErrorHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(ApplicationExtra)
        }
        registerActivityLifecycleCallbacks(TopActivityTracker)
        if (TimberDebugTree !in Timber.forest()) Timber.plant(TimberDebugTree)
        Repro.setup(this, getString(R.string.repro_token))
        ApplicationExtra.instanceReady = true
        RemoteConfig.sync()
        initApplication()
    }

    /**
     * The app's own start-up, run once the support layer is ready.
     */
    open fun initApplication() {
    }

    private object TopActivityTracker : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            ApplicationExtra.topActivity = activity
        }

        override fun onActivityResumed(activity: Activity) {
            ApplicationExtra.topActivity = activity
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (ApplicationExtra.topActivity === activity) ApplicationExtra.topActivity = null
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }
}
