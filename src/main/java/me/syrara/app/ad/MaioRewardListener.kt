/*
 * Reports the outcome of a maio ad to the attempt's emitter. A finished, unskipped ad emits a
 * Scheme__showAd reward carrying the media id, or an empty string when it is null. A skip or a
 * failure ends the emitter with LogicInterrupt.
 */
package me.syrara.app.ad

import jp.maio.sdk.android.FailNotificationReason

import me.syrara.app.support.LogicInterrupt

class MaioRewardListener internal constructor(private val attempt: VideoRewardAttempt) : MaioListener() {

    override fun onFinishedAd(zoneId: Int, skipped: Boolean, playTime: Int, mediaId: String?) {
        super.onFinishedAd(zoneId, skipped, playTime, mediaId)
        if (!skipped) {
            attempt.observable.onNext(AdSettingManager.Reward(true, AdSettingManager.AdTags.Scheme__showAd, "", mediaId?: ""))
        } else {
            attempt.observable.tryOnError(LogicInterrupt())
        }
    }

    override fun onFailed(reason: FailNotificationReason?, message: String?) {
        super.onFailed(reason, message)
        attempt.observable.tryOnError(LogicInterrupt())
    }
}
