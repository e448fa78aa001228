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
     * Main-thread crashes are reported, then handed on to the default handler saved at start (with
     * none, they end the process with status 2); other threads' go to the saved handler: their own
     * (their group's) would hand them back here.
     */
    override fun uncaughtException(t: Thread?, e: Throwable?) {
        if (t?.id == Looper.getMainLooper().thread.id) {
            e?.apply {
                Crashlytics.logException(this)
                errorlog(this)
            }; defaultErrorHandler?.uncaughtException(t, e) ?: System.exit(2)
        } else defaultErrorHandler?.uncaughtException(t, e)
    }

}
