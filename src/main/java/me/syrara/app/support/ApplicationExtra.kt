package me.syrara.app.support

import android.app.Activity
import android.os.Looper

import com.crashlytics.android.Crashlytics

object ApplicationExtra : Thread.UncaughtExceptionHandler {

    internal var defaultErrorHandler: Thread.UncaughtExceptionHandler? = null

    var topActivity: Activity? by weak()

    var instanceReady: Boolean = false

    lateinit var APP_INSTANCE: AbstractApp

    /**
     * Main-thread crashes are reported, then end the process with status 2; other threads go to
     * their own handler.
     */
    override fun uncaughtException(t: Thread?, e: Throwable?) {
        if (t?.id == Looper.getMainLooper().thread.id) {
            e?.apply {
                Crashlytics.logException(this)
                errorlog(this)
            }; System.exit(2).also { defaultErrorHandler?.uncaughtException(t, e) }
        } else t?.uncaughtExceptionHandler?.uncaughtException(t, e)
    }

}
