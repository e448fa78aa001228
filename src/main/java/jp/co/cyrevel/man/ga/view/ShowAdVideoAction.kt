/*
 * Runs the login-bonus flow: plays a rewarded video and, if it succeeded, shows the wait dialog
 * and posts the reward. A returned non-blank message appears in an info dialog and refreshes the
 * handler's fragment, while any failure ends in an error dialog. The subscription goes to
 * disposedWith with that fragment.
 */
package jp.co.cyrevel.man.ga.view

import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import io.reactivex.rxkotlin.subscribeBy
import jp.co.cyrevel.man.ga.R
import jp.co.cyrevel.man.ga.lib.disposedWith
import me.syrara.app.ad.AdSettingManager
import me.syrara.app.support.API
import me.syrara.app.support.LogicInterrupt
import me.syrara.app.support.createErrorDialog
import me.syrara.app.support.createInfoDialog
import me.syrara.app.support.enqueue

/**
 * The login bonus: waits for the rewarded video of [ad], then posts the reward and shows the
 * server's message. Called with the wait dialog.
 */
internal fun loginBonusWaitAction(activity: FragmentActivity, handler: AdShowHandler, ad: String): (MaterialDialog) -> Unit =
    ShowAdVideoAction(activity, handler, ad)

private class ShowAdVideoAction(
    private val activity: FragmentActivity,
    private val handler: AdShowHandler,
    private val ad: String
) : (MaterialDialog) -> Unit {
    override fun invoke(waitingDialog: MaterialDialog) {
        // take(1) uses only the first video outcome, so at most one reward is posted per invoke.
        val observer = AdSettingManager.showVideoReward(ad, activity).take(1).flatMap {
            if (it.success) {
                waitingDialog.show()
                API.postVideoReward(it.groupId, it.unitId).enqueue()
            } else {
                // Throwing here routes an unsuccessful video to onError, which shows the error
                // dialog with the exception's message or the reward_failed text.
                throw LogicInterrupt()
            }
        }.subscribeBy(
                onError = {
                    waitingDialog.dismiss()
                    activity.createErrorDialog {
                        content(it.message ?: activity.resources.getString(R.string.reward_failed))
                        show()
                    }
                },
                onComplete = {
                    waitingDialog.dismiss()
                },
                onNext = { data ->
                    waitingDialog.dismiss()

                    data.message?.let { message ->
                        if (message.isNotBlank()) {
                            activity.createInfoDialog {
                                // data.message is already non-blank here; the elvis only satisfies
                                // its nullable type.
                                title(data.message ?: "")
                                show()
                            }

                            handler.decision.fragment?.refresh()
                        }
                    }
                }
        )

        observer.disposedWith(handler.decision.fragment)
    }
}
