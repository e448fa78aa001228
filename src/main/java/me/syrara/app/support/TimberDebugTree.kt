/*
 * Timber tree that tags lines with class, method, file and line number and sends them to
 * Crashlytics, not logcat. Messages of MAX_LENGTH characters or more are split at newlines and
 * then into chunks of at most MAX_LENGTH.
 */
package me.syrara.app.support

import com.crashlytics.android.Crashlytics
import timber.log.Timber

object TimberDebugTree : Timber.DebugTree() {

    const val STACK_DEPTH = 7

    /**
     * Builds a tag of the form `Class::method (File:line)` for the given stack element.
     */
    fun getStackElementTag(e: StackTraceElement): String? {
        return super.createStackElementTag(e) + "::" + e.methodName + " (" +
                e.fileName + ":" + e.lineNumber + ")"
    }

    override fun createStackElementTag(element: StackTraceElement): String? {
        // Ignores the element Timber passes in and takes the frame STACK_DEPTH below the current
        // one.
        val stackTraceElement = Throwable().stackTrace[STACK_DEPTH]
        return getStackElementTag(stackTraceElement)
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (message.length < MAX_LENGTH) {
            Crashlytics.log(priority, tag, message)
            if (t != null) {
                Crashlytics.logException(t)
            }
            return
        }
        // A 9000-character line with no newline logs 0–4000, 4000–8000 and 8000–9000; i++ then
        // steps past the newline or the end.
        var i = 0
        val length = message.length
        while (i < length) {
            var newline = message.indexOf('\n', i)
            newline = if (newline != -1) newline else length
            do {
                val end = Math.min(newline, i + MAX_LENGTH)
                val part = message.substring(i, end)
                Crashlytics.log(priority, tag, part)
                i = end
            } while (i < newline)
            i++
        }
        if (t != null) {
            Crashlytics.logException(t)
        }
    }

    const val MAX_LENGTH = 4000
}
