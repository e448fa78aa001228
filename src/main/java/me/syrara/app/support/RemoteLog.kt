/*
 * Builds a log entry with a level and group and sends it to the server. The companion factories
 * fix the level, and post() sends one report per call, running the optional callback after each
 * emitted response while ignoring errors.
 */
package me.syrara.app.support

import androidx.annotation.IntDef
import androidx.annotation.StringDef
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

class RemoteLog(@Level val level: Int, @Group val group: String, val message: String) {

    companion object {
        const val UNCAUGHT_CRASH_LOG = "UncaughtExceptionCrashLog"

        const val I = 1
        fun i(@Group group: String, message: String) = RemoteLog(I, group, message)

        const val W = 2
        fun w(@Group group: String, message: String) = RemoteLog(W, group, message)

        const val E = 3
        fun e(@Group group: String, message: String) = RemoteLog(E, group, message)

        const val D = 9
        fun d(@Group group: String, message: String) = RemoteLog(D, group, message)
    }

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(I, W, E, D)
    annotation class Level

    @Retention(AnnotationRetention.SOURCE)
    @StringDef(UNCAUGHT_CRASH_LOG)
    annotation class Group

    /**
     * The returned Disposable lets a caller cancel the request; because onError is empty, failures
     * are swallowed.
     */
    fun post(block: (() -> Unit)? = null): Disposable = API.postReportLog(level, group, message).enqueue().subscribeBy(
        onError = { },
        onNext = { block?.invoke() }
    )
}
