/*
 * Runs one rewarded-video attempt through the Lorlevik SDK behind a wait dialog. The dialog is
 * shown, a listener is attached, and then the ad is loaded. The listener plays the video once it
 * has loaded, and closes the wait dialog when playback starts or when anything fails. A reward
 * from onShouldReward goes to the attempt's emitter. A failure to load or play, or a close with no
 * reward, ends the emitter with LogicInterrupt.
 */
package me.syrara.app.ad

import com.afollestad.materialdialogs.MaterialDialog

import jp.lorlevik.fluctsdk.LorlevikErrorCode
import jp.lorlevik.fluctsdk.LorlevikRewardedVideo

import me.syrara.app.support.createErrorDialog
import me.syrara.app.support.LogicInterrupt
import me.syrara.app.support.errorlog
import me.syrara.app.support.trace
import me.syrara.app.support.unwrap
import me.syrara.app.support.weak

/**
 * Fluctからの反応を受け取る処理を始動
 */
internal class LorlevikVideoDialogAction(val video: LorlevikRewardedVideo, val attempt: VideoRewardAttempt)
    : (MaterialDialog) -> Unit
{

    override fun invoke(dialog: MaterialDialog) {
        dialog.show()
        video.setListener(object : LorlevikRewardedVideo.Listener {
            val ctx by weak(attempt.subscriber.activity)
            // Set only after a non-null reward has been emitted, so that onClosed can tell a
            // rewarded view from a skip.
            var rewarded = false

            override fun onOpened(groupId: String?, unitId: String?) {
                trace("onOpened($groupId, $unitId)")
            }

            override fun onFailedToPlay(groupId: String?, unitId: String?, code: LorlevikErrorCode?) {
                errorlog("onFailedToPlay($groupId, $unitId, $code)")
                error(code)
                dialog.dismiss()
            }

            override fun onShouldReward(groupId: String?, unitId: String?) {
                val reward = unwrap(groupId, unitId, RewardFactory)
                if (null != reward) {
                    rewarded = true
                    attempt.observable.onNext(reward)
                }
            }

            override fun onStarted(groupId: String?, unitId: String?) {
                dialog.dismiss()
            }

            override fun onClosed(groupId: String?, unitId: String?) {
                trace("onClosed($groupId, $unitId)")
                // closed without a reward (skipped): the wait ends with an error
                if (!rewarded) attempt.observable.tryOnError(LogicInterrupt())
            }

            override fun onLoaded(groupId: String?, unitId: String?) {
                dialog.dismiss()
                // Playback is started only from here, after a successful load, and the wait dialog
                // is dismissed first.
                video.show()
            }

            override fun onFailedToLoad(groupId: String?, unitId: String?, code: LorlevikErrorCode?) {
                errorlog("onFailedToLoad($groupId, $unitId, $code)")
                error(code)
                dialog.dismiss()
            }

            // Shared by both failure callbacks: shows an error dialog only while the activity is
            // still available, and ends the wait either way.
            private fun error(code: LorlevikErrorCode?) {
                val activity = ctx
                if (null != activity) {
                    activity.createErrorDialog(false, ErrorDialogBuilderAction(code))
                }
                // tryOnError delivers only if the emitter is not already disposed or terminated,
                // so a later close without a reward does not raise an undeliverable error.
                attempt.observable.tryOnError(LogicInterrupt())
            }
        })
        video.loadAd()
    }
}
