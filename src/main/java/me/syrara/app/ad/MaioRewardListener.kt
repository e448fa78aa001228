package me.syrara.app.ad

class MaioRewardListener internal constructor(private val attempt: VideoRewardAttempt) : MaioListener() {

    override fun onFinishedAd(zoneId: Int, skipped: Boolean, playTime: Int, mediaId: String?) {
        super.onFinishedAd(zoneId, skipped, playTime, mediaId)
        if (!skipped) {
            attempt.observable.onNext(AdSettingManager.Reward(true, AdSettingManager.AdTags.Scheme__showAd, "", mediaId?: ""))
        }
    }
}
