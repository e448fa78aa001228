/*
 * Offers the user a one-time move of data tied to an old account code and remembers the outcome.
 * check runs at start-up unless the user opted out, while transfer can also be called directly. If
 * nothing can be moved, transfer shows an error, but stays silent when it runs as a background
 * check. Otherwise a confirmation dialog leads to start, which posts userCode through API. A
 * success response sets transferred, which turns canTransfer false for every later call.
 */
package jp.co.cyrevel.man.ga.lib

import android.content.Context
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import io.reactivex.rxkotlin.subscribeBy
import jp.co.cyrevel.man.ga.R
import me.syrara.app.support.API
import me.syrara.app.support.createErrorDialog
import me.syrara.app.support.createInfoDialog
import me.syrara.app.support.createWaitDialog
import me.syrara.app.support.enqueue
import me.syrara.app.support.errorlog
import me.syrara.app.support.sp
import me.syrara.app.support.spDefault

object DataTransferMgr {

    val userId: String? by spDefault("userId", "")
    val userCode: String? by spDefault("userCode", "")
    val userPass: String? by spDefault("userPass", "")
    val signUpCount: Int? by spDefault("signUpCount", 0)
    /**
     * Only start sets this, and only to true after a successful response, so once set the offer is
     * never shown again.
     */
    var transferred: Boolean? by sp(KEY_TRANSFERRED, false)
        private set
    private const val KEY_TRANSFERRED = "KEY_TRANSFERRED"
    /**
     * The neutral button sets this to true. It only suppresses check, so direct transfer calls
     * still show the dialog.
     */
    var ignoreAtStart: Boolean? by sp(KEY_IGNORE, false)


    private const val KEY_IGNORE = "KEY_IGNORE"

    /**
     * A null transferred counts as not transferable because null == false is false. A userCode of
     * "  " is also rejected as blank.
     */
    private val canTransfer: Boolean get() = transferred == false && !userCode.isNullOrBlank()


    fun check(context: Context) {
        if (ignoreAtStart != true) {
            transfer(context, true)
        }
    }

    /**
     * When backgroundCheck is true and nothing can be transferred, the call returns without any
     * dialog.
     */
    fun transfer(context: Context, backgroundCheck: Boolean = false) {
        if (!canTransfer) {
            if (!backgroundCheck) {
                context.createErrorDialog {
                    content(R.string.no_transfer_data)
                    show()
                }
            }
        } else {
            showDialog(context)
        }
    }

    private fun showDialog(context: Context) {
        context.createInfoDialog {
            title(R.string.old_data_founded)
            content(R.string.transform_from_old_account)
            onPositive { _: MaterialDialog, _: DialogAction ->
                start(context)
            }
            positiveText(R.string.OK)
            onNeutral { dialog, _ ->
                ignoreAtStart = true
                dialog.dismiss()
            }
            neutralText(R.string.ignore_at_start)
            // Dismissing with the negative button stores nothing, so the next check offers the
            // transfer again.
            onNegative { dialog, _ ->
                dialog.dismiss()
            }
            negativeText(R.string.NO)
            show()
        }
    }

    private fun start(context: Context) {
        // If userCode is null, start does nothing and shows no wait dialog.
        userCode?.let {
            context.createWaitDialog(true) { dialog ->
                dialog.show()
                API.postTransferData(it).enqueue().subscribeBy(
                        onComplete = {
                            dialog.dismiss()
                        },
                        onNext = { response ->
                            dialog.dismiss()
                            if (response.success == true) {
                                transferred = true
                                context.createInfoDialog {
                                    content(R.string.success_to_transfer)
                                    show()
                                }
                            } else {
                                context.createErrorDialog {
                                    content(R.string.error_at_transfer)
                                    show()
                                }
                            }
                        },
                        onError = { e ->
                            dialog.dismiss()
                            errorlog(e)
                            context.createErrorDialog {
                                content(R.string.error_at_transfer)
                                show()
                            }
                        }
                )
            }
        }
    }
}
