/*
 * Handles swipes on the right-to-left pager. Swiping past the last page emits on the controller's
 * last-page observable, after an interstitial ad unless the account is premium or the data turns
 * ads off. Any move reports the swipe and hides the seek bar.
 */
package jp.co.cyrevel.man.ga.comic

import android.content.Context
import jp.co.cyrevel.man.ga.lib.AccountMgr
import me.syrara.app.ad.AdSettingManager
import me.syrara.app.support.AbstractActivity
import me.syrara.app.support.AdInventoryResponse
import me.syrara.app.support.weak

class ComicRTLSwipeOutListener(
    private val ui: ComicRTLViewController.BaseUI
) : RtlViewPager.OnSwipeOutListener {

    /**
     * The context is held weakly. Once it is gone, or if it is not an AbstractActivity, a swipe
     * past the last page does nothing.
     */
    val context: Context? by weak(ui.ctrl?.context)

    override fun onSwipeOutAtFirstPage() {
    }

    override fun onSwipeOutAtLastPage() {
        (context as? AbstractActivity)?.let { activity ->
            val hasPremium = AccountMgr.isPremium ?: false
            // Unknown premium status counts as non-premium, and missing raw data counts as ads
            // allowed.
            val isDisplay = ui.ctrl?.rawData?.displayAdvertise ?: true
            if (!hasPremium && isDisplay) {
                // The emit runs in the ad callback, so the last page follows the ad step.
                AdSettingManager.showInterstitial(activity, AdInventoryResponse.Type.LAST_PAGE) {
                    ui.ctrl?.showLastPageObservable?.onNext(Unit)
                }
            } else {
                ui.ctrl?.showLastPageObservable?.onNext(Unit)
            }
        }
    }

    override fun onMove() {
        ui.ctrl?.action?.onUserSwipeImage()
        ui.showSeekBar = false
    }
}
