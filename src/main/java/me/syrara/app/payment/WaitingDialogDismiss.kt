/*
 * Rx Consumer that dismisses the dialog it is given, and does nothing when given null.
 */
package me.syrara.app.payment

import com.afollestad.materialdialogs.MaterialDialog
import io.reactivex.functions.Consumer

object WaitingDialogDismiss : Consumer<MaterialDialog?>
{
    override fun accept(dialog: MaterialDialog?)
    {
        dialog?.dismiss()
    }
}
