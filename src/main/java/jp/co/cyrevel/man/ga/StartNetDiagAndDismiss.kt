/*
 * Dialog callback that runs network diagnostics, then dismisses the dialog.
 */
package jp.co.cyrevel.man.ga

import com.afollestad.materialdialogs.MaterialDialog

class StartNetDiagAndDismiss(private val placeholder: SplashScreenPlaceholder) : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        // With a null context, NetDiagUtil is never built and only the dismiss runs.
        placeholder.context?.let(::NetDiagUtil)?.start()
        dialog.dismiss()
    }
}
