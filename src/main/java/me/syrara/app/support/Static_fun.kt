/*
 * Top-level helpers for string lookup, logging tagged with the calling code, keys shared with
 * crash reports, the app's signing certificate fingerprint, thread and process checks, and timing
 * a block. Each logging function builds its tag from stack frame 1 through
 * TimberDebugTree.getStackElementTag, so the tag names whoever called it directly.
 */
package me.syrara.app.support

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.os.Process
import androidx.annotation.StringRes
import com.crashlytics.android.Crashlytics
import io.reactivex.Observable
import java.security.MessageDigest
import java.util.Locale
import timber.log.Timber

fun Context.str(@StringRes id: Int): String = this.getString(id)

/**
 * Resolves through the shared appContext, so no Context needs to be passed.
 */
fun str(@StringRes id: Int): String = appContext.str(id)

private val globalUserInfo = mutableMapOf<String, String>()

/**
 * Also kept in a local map, where a repeated key overwrites the earlier value.
 */
fun setGlobalUserInfo(key: String, value: String) {
    globalUserInfo[key] = value
    Crashlytics.setString(key, value)
}

fun trace(message: Any?) {
    // Frame 0 is this function itself, so frame 1 is its caller.
    val stackTraceElement = Throwable().stackTrace[1]
    val tag = "syrara/" + TimberDebugTree.getStackElementTag(stackTraceElement)
    when (message) {
        is Throwable ->
            Timber.tag(tag).d(message)
        else ->
            Timber.tag(tag).d(message.toString())
    }
}

@Suppress("NOTHING_TO_INLINE")
inline fun <T> Observable<T>.debug(): Observable<T> {
    // Logs each item and emits it unchanged; Throwable items use the exception overload.
    return map {
        val stackTraceElement = Throwable().stackTrace[1]
        val tag = "syrara/" + TimberDebugTree.getStackElementTag(stackTraceElement)
        when (it) {
            is Throwable ->
                Timber.tag(tag).d(it)
            else ->
                Timber.tag(tag).d(it.toString())
        }
        it
    }
}

/**
 * Receiver forms of trace and errorlog; inlined, so that the tag still names the calling code.
 */
@Suppress("NOTHING_TO_INLINE")
@JvmName("traceReceiver")
inline fun Any?.trace() = trace(this)

@Suppress("NOTHING_TO_INLINE")
@JvmName("errorlogReceiver")
inline fun Any?.errorlog() = errorlog(this)

@Deprecated("This only be work in a DEBUG build.")
fun printStackTrace(message: String? = null, cause: Throwable? = null) {
}

fun errorlog(message: Any?) {
    val stackTraceElement = Throwable().stackTrace[1]
    val tag = "syrara/" + TimberDebugTree.getStackElementTag(stackTraceElement)
    when (message) {
        is Throwable ->
            Timber.tag(tag).e(message)
        else ->
            Timber.tag(tag).e(message.toString())
    }
}

/**
 * SHA-1 of the first signing certificate as colon-joined uppercase hex pairs; any failure is
 * logged and gives null.
 */
val Context.SHA1Signature: String?
    get() {
        try {
            val md = MessageDigest.getInstance("SHA1")
            // API 28 and later read signingInfo; older versions fall back to the deprecated
            // signatures field.
            val arr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pi = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                @Suppress("DEPRECATION")
                pi.signingInfo.apkContentsSigners[0].toByteArray()
            } else {
                @Suppress("DEPRECATION")
                val pi = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                pi.signatures[0].toByteArray()
            }

            val signatureCert = md.digest(arr)
            val sig = signatureCert.indices
                .joinToString(":") {
                    // Masking with 0xFF makes byte -1 read as 255, giving "FF"; a single digit
                    // such as "A" is padded to "0A".
                    val appendString = Integer.toHexString(signatureCert[it].toInt() and 0xFF).uppercase(Locale.US)
                    if (appendString.length == 1) "0$appendString" else appendString
                }

            return sig
        } catch (e: Exception) {
            errorlog(e)
            return null
        }

    }



val isMainThread: Boolean
    get() = Looper.myLooper() == Looper.getMainLooper()

val Context.isMainProcess: Boolean
    get() = processName(this) == packageName

/**
 * Finds the running process whose pid matches this one; null when the service, the list or a match
 * is missing.
 */
fun processName(context: Context): String? {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    val processes = activityManager?.runningAppProcesses ?: return null

    for (processInfo in processes) {
        if (processInfo.pid == Process.myPid()) return processInfo.processName
    }

    return null
}

@Suppress("NOTHING_TO_INLINE")
inline fun Thread.isMain(): Boolean = Looper.getMainLooper().thread.id == this.id

@Suppress("NOTHING_TO_INLINE")
inline fun recordTimer(block: () -> Unit): Long {
    val start = System.currentTimeMillis()
    block()
    return System.currentTimeMillis() - start
}
