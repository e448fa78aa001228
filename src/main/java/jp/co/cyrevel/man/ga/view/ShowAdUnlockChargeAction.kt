package jp.co.cyrevel.man.ga.view

import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import io.reactivex.rxkotlin.subscribeBy
import jp.co.cyrevel.man.ga.comic.ComicViewerFragment
import me.syrara.app.ad.AdSettingManager
import me.syrara.app.support.API
import me.syrara.app.support.LogicInterrupt
import me.syrara.app.support.enqueue
import me.syrara.app.support.trace

/** The screen, handler and ad name a reward-video unlock runs with. */
internal class ShowAdUnlockAction(val activity: FragmentActivity, val handler: AdShowHandler, val ad: String)

/** An unlock that ends without a reward (ad not shown, reward refused) changes nothing. */
internal object ShowAdErrorIgnorer : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        trace("reward unlock ended without a reward: $e")
    }
}

/**
 * A ticket unlock: waits for the rewarded video of [ad], posts the reward for the story, then opens
 * it in the viewer. Called with the wait dialog.
 */
internal fun ticketWaitAction(activity: FragmentActivity, handler: AdShowHandler, ad: String,
                              titleCode: String, volume: Int, story: Int, page: Int, free: Boolean): (MaterialDialog) -> Unit =
    ShowAdUnlockChargeAction(ShowAdUnlockAction(activity, handler, ad), titleCode, volume, story, page, free)

private class ShowAdUnlockChargeAction(
    private val action: ShowAdUnlockAction,
    private val titleCode: String,
    private val volume: Int,
    private val story: Int,
    private val page: Int,
    private val free: Boolean
) : (MaterialDialog) -> Unit {
    override fun invoke(waitingDialog: MaterialDialog) {
        AdSettingManager.showVideoReward(action.ad, action.activity).take(1).flatMap {
            if (it.success) {
                waitingDialog.show()
                API.postVideoReward(it.groupId, it.unitId, titleCode, volume, story, page, free).enqueue()
            } else {
                // Ending with an error here means no reward request and no viewer launch when the
                // ad did not succeed.
                throw LogicInterrupt()
            }
        }.map {
            // Dismissed before the check so the waiting dialog closes on both outcomes.
            waitingDialog.dismiss()
            // Compared to true so a null success counts as failure and the viewer does not open.
            if (it.success == true) {
                it
            } else {
                throw LogicInterrupt()
            }
        }.subscribeBy(
                onError = { waitingDialog.dismiss(); ShowAdErrorIgnorer(it) },
                onComplete = { waitingDialog.dismiss() },
                onNext = {
                    CommonActivity.start(
                        action.activity,
                        ComicViewerFragment.createBundle(
                            titleCode, volume, story, page, free
                        )
                    )
                    action.handler.decision.fragment?.refresh()
                }
        )
    }
}
