/*
 * Wraps a Kotlin lambda as a MaterialDialog single-button callback, handing it only the dialog.
 */
package me.syrara.app.support

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

internal class DialogButtonCallback(private val fn: (MaterialDialog) -> Unit) : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
        // The clicked action is ignored, so any button this is attached to runs the same lambda.
        fn(dialog)
    }
}
