/*
 * Starts a video ad for one emitter and prefers maio. If maio can show the given media id, a
 * MaioRewardListener bound to this attempt is registered and the ad is shown. Otherwise a Lorlevik
 * rewarded video is fetched for the group and unit and played from behind a non-cancelable wait
 * dialog. Both paths report their outcome through observable.
 */
package me.syrara.app.ad

import io.reactivex.ObservableEmitter

import jp.lorlevik.fluctsdk.LorlevikRewardedVideo
import jp.maio.sdk.android.MaioAds

import me.syrara.app.support.createWaitDialog
import me.syrara.app.support.trace

/**
 * 動画広告の再生を始動
 */
internal class VideoRewardAttempt(
        val subscriber: VideoRewardOnSubscribe,
        val observable: ObservableEmitter<AdSettingManager.Reward>)
    : (String, String, String) -> Unit
{

    override fun invoke(lorlevikGroupId: String, lorlevikUnitId: String, maioMediaId: String) {
        if (MaioAds.canShow(maioMediaId)) {
            trace("maio can show with $maioMediaId")
            MaioAds.setMaioAdsListener(MaioRewardListener(this))
            MaioAds.show(maioMediaId)
        } else {
            trace("maio cannot show with $maioMediaId")
            val video = LorlevikRewardedVideo.getInstance(lorlevikGroupId, lorlevikUnitId, subscriber.activity, AdSettingManager.lorlevikSetting)
            subscriber.activity.createWaitDialog(false, LorlevikVideoDialogAction(video, this))
        }
    }

}
