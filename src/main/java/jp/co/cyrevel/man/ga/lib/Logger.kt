/*
 * Adapts the Twitter SDK Logger interface to Timber, with one mutable level threshold shared by
 * all methods. The threshold starts at VERBOSE in debug builds and ERROR otherwise. The leveled
 * methods check isLoggable, prefix the text with the tag in brackets, and forward to the matching
 * Timber call. The two-argument overloads pass a null throwable through. log() instead writes
 * straight to android.util.Log, so it bypasses Timber.
 */
package jp.co.cyrevel.man.ga.lib

import com.twitter.sdk.android.core.Logger
import me.syrara.app.support.IS_DEBUG
import timber.log.Timber

val twitterLogger: Logger = object : Logger {
    override fun getLogLevel(): Int {
        return _logLevel
    }

    override fun setLogLevel(logLevel: Int) {
        _logLevel = logLevel
    }

    private var _logLevel = if (IS_DEBUG) android.util.Log.VERBOSE else android.util.Log.ERROR

    // The tag is ignored, and Android priorities rise from VERBOSE (2) to ERROR (6). With the
    // ERROR threshold, w() checks 6 <= 5, which is false, so only e() gets through.
    override fun isLoggable(tag: String, level: Int): Boolean {
        return _logLevel <= level
    }

    override fun d(tag: String, text: String, throwable: Throwable?) {
        if (isLoggable(tag, android.util.Log.DEBUG)) {
            // The throwable may be null; the message reaches Timber as, for example, "[Tag]text".
            Timber.d(throwable, "[$tag]$text")
        }
    }

    override fun v(tag: String, text: String, throwable: Throwable?) {
        if (isLoggable(tag, android.util.Log.VERBOSE)) {
            Timber.v(throwable, "[$tag]$text")
        }
    }

    override fun i(tag: String, text: String, throwable: Throwable?) {
        if (isLoggable(tag, android.util.Log.INFO)) {
            Timber.i(throwable, "[$tag]$text")
        }
    }

    override fun w(tag: String, text: String, throwable: Throwable?) {
        if (isLoggable(tag, android.util.Log.WARN)) {
            Timber.w(throwable, "[$tag]$text")
        }
    }

    override fun e(tag: String, text: String, throwable: Throwable?) {
        if (isLoggable(tag, android.util.Log.ERROR)) {
            Timber.e(throwable, "[$tag]$text")
        }
    }

    override fun d(tag: String, text: String) {
        d(tag, text, null)
    }

    override fun v(tag: String, text: String) {
        v(tag, text, null)

    }

    override fun i(tag: String, text: String) {
        i(tag, text, null)

    }

    override fun w(tag: String, text: String) {
        w(tag, text, null)

    }

    override fun e(tag: String, text: String) {
        e(tag, text, null)

    }

    override fun log(priority: Int, tag: String, msg: String) {
        log(priority, tag, msg, false)

    }

    // With forceLog true the level check is skipped entirely. The two-argument-plus-priority
    // overload always passes false.
    override fun log(priority: Int, tag: String, msg: String, forceLog: Boolean) {
        if (forceLog || isLoggable(tag, priority)) {
            android.util.Log.println(priority, tag, msg)
        }
    }
}
