/*
 * Builds MaterialDialog builders and dialogs for error, info and waiting states, mostly skipping
 * the work when the context is an Activity that is finishing. The errorHandler overloads log the
 * throwable and take title, text and icon from a UIException or from the throwable's message.
 * createErrorHandler wraps such a dialog in an Observable. retryHandler feeds that Observable to
 * retryWhen, so the user's button choice either resubscribes the source or passes the error on.
 */
package me.syrara.app.support

import android.app.Activity
import android.content.Context

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import com.afollestad.materialdialogs.MaterialDialog

import io.reactivex.Observable

/**
 * Only configures a builder and hands it to block, so block decides what is built or shown; the
 * title, error icon and Close button are set first, so block can override them.
 */
fun Context.createErrorDialog(cancelable: Boolean = true, block: MaterialDialog.Builder.() -> Unit) {
    // Skips all work only when the context is an Activity that is finishing; any other Context
    // always goes ahead.
    if (!(this is Activity && this.isFinishing)) {
        MaterialDialog.Builder(this)
            .cancelable(cancelable)
            .title(R.string.error)
            .iconRes(R.drawable.ic_error_outline_black_24dp)
            .positiveText(R.string.close)
            .onPositive { dialog, _ ->
                dialog.dismiss()
            }.apply(block)
    }
}

fun Context.createInfoDialog(cancelable: Boolean = true, block: MaterialDialog.Builder.() -> Unit) {
    if (!(this is Activity && this.isFinishing)) {
        MaterialDialog.Builder(this)
            .cancelable(cancelable)
            .positiveText(R.string.close)
            .onPositive { dialog, _ ->
                dialog.dismiss()
            }
            .iconRes(R.drawable.ic_warning_black_24dp)
            .apply(block)
    }
}

/**
 * block receives the built but unshown dialog from getWaitDialog, so block decides when to show
 * and dismiss it.
 */
fun Context.createWaitDialog(cancelable: Boolean = false, block: (MaterialDialog) -> Unit) {
    if (!(this is Activity && this.isFinishing)) {
        getWaitDialog(cancelable).apply(block)
    }
}

fun Context.getWaitDialog(cancelable: Boolean = false): MaterialDialog {
    return MaterialDialog.Builder(this)
        .cancelable(cancelable)
        .title(R.string.progress_dialog)
        .content(R.string.please_wait)
        .progress(true, 0)
        .progressIndeterminateStyle(false)
        .apply {
            // Without this, a non-cancelable wait dialog has no button at all and can only be
            // closed from code.
            if (cancelable) {
                positiveText(R.string.cancel)
                onPositive { dialog, _ ->
                    dialog.dismiss()
                }
            }
        }.build()
}

/**
 * Hands block three preset, unbuilt builders in this order: a warning-icon builder, a please-wait
 * progress builder and an error-titled builder, all sharing the same cancelable flag.
 */
fun Context.createDialogs(cancelable: Boolean = false, block: (MaterialDialog.Builder, MaterialDialog.Builder, MaterialDialog.Builder) -> Unit) {
    if (!(this is Activity && this.isFinishing)) {
        block(MaterialDialog.Builder(this)
            .cancelable(cancelable)
            .iconRes(R.drawable.ic_warning_black_24dp),
            MaterialDialog.Builder(this)
                .cancelable(cancelable)
                .title(R.string.progress_dialog)
                .content(R.string.please_wait)
                .progress(true, 0)
                .progressIndeterminateStyle(false),
            MaterialDialog.Builder(this)
                .cancelable(cancelable)
                .title(R.string.error))
    }
}

/**
 * Does nothing and yields null when the fragment has no context, for example when it is detached.
 */
fun Fragment.createWaitDialog(cancelable: Boolean = false, block: (MaterialDialog) -> Unit) = context?.let {
    it.createWaitDialog(cancelable, block)
}

fun Context.errorHandler(r: Throwable): MaterialDialog.Builder {
    return errorHandler(r, false)
}

fun Context.errorHandler(r: Throwable, retry: (() -> Unit)? = null): MaterialDialog.Builder {
    return errorHandler(r, false, retry)
}

/**
 * Logs r on every call, before anything else happens; the builder comes back unshown, so the
 * caller must build or show it.
 */
fun Context.errorHandler(r: Throwable, cancelable: Boolean, block: (() -> Unit)? = null): MaterialDialog.Builder {
    errorlog(r)
    return MaterialDialog.Builder(this)
        .cancelable(cancelable)
        .apply {
            if (r is UIException) {
                title(r.title)
                content(r.content)
                // Levels 4 and 6 get the error icon; any other level, for example 5, gets the
                // warning icon.
                iconRes(when (r.level) {
                    4, 6 -> R.drawable.ic_error_outline_black_24dp
                    else -> R.drawable.ic_warning_black_24dp
                })
            } else {
                title(R.string.error)
                content(r.localizedMessage)
                iconRes(R.drawable.ic_error_outline_black_24dp)
            }
            if (block != null) {
                neutralText(R.string.retry)
                // Dismisses the dialog before running the retry callback, so a callback that opens
                // a new dialog does not stack it on this one.
                onNeutral { dialog, _ ->
                    dialog.dismiss()
                    block()
                }
            }
        }.positiveText(R.string.close)
        .onPositive { dialog, _ ->
            dialog.dismiss()
        }
}

/**
 * Nothing is logged or shown until the Observable is subscribed, and each subscription shows a new
 * dialog; Retry emits one Unit, while Close signals r as an error.
 */
fun Context.createErrorHandler(r: Throwable, cancelable: Boolean = false, @StringRes negativeText: Int? = null, onNegative: ((MaterialDialog) -> Unit)? = null, debug: ((MaterialDialog) -> Unit)? = null): Observable<Unit> {
    return Observable.create {
        errorlog(r)
        MaterialDialog.Builder(this)
            .cancelable(cancelable)
            .apply {
                if (r is UIException) {
                    title(r.title)
                    content(r.content)
                    iconRes(when (r.level) {
                        4, 6 -> R.drawable.ic_error_outline_black_24dp
                        else -> R.drawable.ic_warning_black_24dp
                    })
                } else {
                    title(R.string.error)
                    content(r.localizedMessage)
                    iconRes(R.drawable.ic_error_outline_black_24dp)
                }
                debug?.let {
                }
            }.neutralText(R.string.retry)
            .onNeutral { dialog, _ ->
                dialog.dismiss()
                // This emitted value is what makes retryWhen in retryHandler resubscribe the
                // source.
                it.onNext(Unit)
                it.onComplete()
            }.positiveText(R.string.close)
            .onPositive { dialog, _ ->
                dialog.dismiss()
                // Passing r on here ends retryHandler's retry loop with that error.
                it.onError(r)
                it.onComplete()
            }
            .apply {
                // Adds the negative button only when both its text and its action are given; after
                // its action the work runs again, as with Retry
                unwrap(negativeText, onNegative) { text, block ->
                    this.negativeText(text)
                    this.onNegative { dialog, _ ->
                        block(dialog)
                        it.onNext(Unit)
                        it.onComplete()
                    }
                }
            }.show()
    }
}

@Suppress("unused")
fun <T> Observable<T>.retryHandler(activity: Activity, @StringRes negativeText: Int? = null, onNegative: ((MaterialDialog) -> Unit)? = null, err: ((Throwable) -> Throwable)? = null, debug: ((MaterialDialog) -> Unit)? = null): Observable<T> {
    // Each upstream error opens a dialog, and flatMap waits for the user's choice: Retry or the
    // negative button resubscribes this Observable, while Close fails it. For example, an
    // IOException that err maps to a UIException shows that UIException's title and content, and
    // Close fails with the UIException.
    return this.retryWhen {
        it.flatMap {
            activity.createErrorHandler(err?.invoke(it) ?: it, negativeText = negativeText, onNegative = onNegative, debug = debug)
        }
    }
}
