/*
 * Collects small helpers used across the app: factories that wrap preferences, weak references,
 * files and network observables in helper objects, Anko builders and theme lookups, Rx and
 * LiveData shortcuts, null-guarded calls and logging. Most only forward to one library call;
 * several read appContext, so it must be set before they run.
 */
package me.syrara.app.support

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import androidx.annotation.AttrRes
import androidx.annotation.DimenRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.wang.avi.AVLoadingIndicatorView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.lang.ref.WeakReference
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import timber.log.Timber

val SDCARD = Environment.getExternalStorageDirectory()
/**
 * Lazy, so appContext is read only on first use; getExternalFilesDir can return null when external
 * storage is unavailable.
 */
val APP_DATA by lazy { appContext.getExternalFilesDir(null) }

inline fun ViewManager.loadingView(theme: Int = 0, init: AVLoadingIndicatorView.() -> Unit)
    = ankoView({ ctx -> AVLoadingIndicatorView(ctx) }, theme, init)

inline fun <T> weak(v: T? = null): WeakRefHolder<T> = WeakRefHolder(WeakReference(v))
inline fun <T> sp(key: String, o: T?, table: String = "TABLE_COMMON") = SPHelper(key, o, table)
inline fun <T> spDefault(key: String, o: T?) = SPHelper(key, o)
/**
 * Posts to the main looper even when already on it, so block runs later rather than inline;
 * returns whether the post was queued.
 */
fun runOnUIThread(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)
/**
 * Catches Exception only, so Errors still propagate; a null result cannot tell a failure from a
 * block that returned null.
 */
inline fun <T, K: Any> K.tryOrNull(block: K.() -> T): T? {
    return try { block() }
    catch (e: Exception) { e.trace(); null }
}
fun <T : Any> network(observable: Observable<T>) = NetworkRepoVariable<T>(observable)
fun <T : Any> remote(observable: Observable<T>, spKey: String, defaultValue: T) = RemoteSettingDelegate<T>(observable, spKey, defaultValue)
fun <T> tryOrNull(block: () -> T): T? {
    return try { block() }
    catch (e: Exception) { e.trace(); null }
}
fun <T> LiveData<T>.observe(owner: LifecycleOwner, observer: (T) -> Unit) = observe(owner, Observer { observer(it) })
/**
 * Subscription work runs on the IO scheduler and emissions arrive on the main thread.
 */
fun <T> Observable<T>.enqueue(): Observable<T> = this.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

// Resolves attributes against the context theme, not attributes set on a view in XML.
fun <T> AnkoContext<T>.attribute(@AttrRes resId: Int): TypedValue {
    val v = TypedValue()
    ctx.theme.resolveAttribute(resId, v, true)
    return v
}
/**
 * Expects an attribute that resolves to a dimension; its data is converted to whole pixels with
 * the current display metrics.
 */
@SuppressLint("ResourceType")
fun <T> AnkoContext<T>.attrAsDimen(@AttrRes @DimenRes resId: Int): Int = TypedValue.complexToDimensionPixelSize(attribute(resId).data, ctx.resources.displayMetrics)

fun <T> T.logTrace(message: String = "") = this.also {
    // The tag comes from the frame two levels up a fresh Throwable's stack trace; the receiver is
    // returned unchanged, so calls can sit inside chains.
    Throwable().stackTrace[2].run {
        Timber
            .tag("syrara/${TimberDebugTree.getStackElementTag(this)}")
            .run {
                // Throwables are logged with their stack trace, other values as "message: value".
                when(this@logTrace) {
                    is Throwable -> d(this@logTrace)
                    else -> d("$message: ${this@logTrace}")
                }
            }
    }
}

/**
 * Runs block only when every argument is non-null, otherwise returns null; since R is non-null, a
 * non-null result means block ran. Example: unwrap(1, "a", null, 2, 3) { ... } gives null without
 * calling block.
 */
fun <T1: Any?, T2: Any?, T3: Any?, T4: Any?, T5: Any?, R: Any>
    unwrap(p1: T1?, p2: T2?, p3: T3?, p4: T4?, p5: T5?, block: (T1, T2, T3, T4, T5) -> R) = when {
    p1 != null && p2 != null && p3 != null && p4 != null && p5 != null -> block(p1, p2, p3, p4, p5)
    else -> null
}

fun <T1: Any?, T2: Any?, T3: Any?, T4: Any?, R: Any>
        unwrap(p1: T1?, p2: T2?, p3: T3?, p4: T4?, block: (T1, T2, T3, T4) -> R) = when {
    p1 != null && p2 != null && p3 != null && p4 != null -> block(p1, p2, p3, p4)
    else -> null
}

fun <T1: Any?, T2: Any?, T3: Any?, R: Any>
        unwrap(p1: T1?, p2: T2?, p3: T3?, block: (T1, T2, T3) -> R) = when {
    p1 != null && p2 != null && p3 != null -> block(p1, p2, p3)
    else -> null
}

fun <T1: Any?, T2: Any?, R: Any>
        unwrap(p1: T1?, p2: T2?, block: (T1, T2) -> R) = when {
    p1 != null && p2 != null -> block(p1, p2)
    else -> null
}

/**
 * Receiver forms: `a.unwrap(b) { a, b -> }` is `unwrap(a, b) { a, b -> }`.
 */
@JvmName("unwrapReceiver")
fun <T1: Any?, T2: Any?, R: Any> T1?.unwrap(p2: T2?, block: (T1, T2) -> R) = unwrap(this, p2, block)

@JvmName("unwrapReceiver")
fun <T1: Any?, T2: Any?, T3: Any?, T4: Any?, R: Any>
        T1?.unwrap(p2: T2?, p3: T3?, p4: T4?, block: (T1, T2, T3, T4) -> R) = unwrap(this, p2, p3, p4, block)

/**
 * Color.parseColor throws IllegalArgumentException for strings it cannot parse.
 */
fun String.toColor() = Color.parseColor(this)
fun View.removeFromParent() = (parent as? ViewGroup)?.removeView(this)

/**
 * The getter reports click listeners, not the background, so setting true does not make it read
 * true.
 */
var View.clickable
    get()       = hasOnClickListeners()
    set(enable) {
        if (enable) {
            val outValue = TypedValue()
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            setBackgroundResource(outValue.resourceId)
        } else {
            // Resource 0 removes any background, not only the ripple set above.
            setBackgroundResource(0)
        }
    }

inline fun bitmapFile(path: String, filename: String) = BitmapFileHelper(path, filename)
/**
 * Cache files go under cacheDir/__at/, the folder textCache also uses.
 */
inline fun bitmapCache(filename: String) = bitmapFile("${appContext.cacheDir.absolutePath}/__at/", filename)
inline fun textFile(path: String, filename: String) = TextFileHelper(path, filename)
inline fun textCache(filename: String) = textFile("${appContext.cacheDir.absolutePath}/__at/", filename)

/**
 * Both only write a trace message naming the disposable and its class; neither disposes it.
 */
fun Disposable.neverDispose() {
    "registered never dispose subscription at: $this@${this@neverDispose::class.qualifiedName}".trace()
}

fun Disposable.disposeByObserver() {
    "registered dispose subscription by: $this@${this@disposeByObserver::class.qualifiedName}".trace()
}

fun <T> Observable<T>.neverThrow(): Observable<T> {
    return doOnError {
        errorlog(it)
        Observable.never<Any>()
    }
}
