/*
 * Answers whether a video is ready to play: true when maio can show the media id, otherwise
 * whether the LorlevikRewardedVideo instance for the group and unit ids has loaded.
 */
package me.syrara.app.ad

import android.app.Activity

import jp.lorlevik.fluctsdk.LorlevikRewardedVideo
import jp.maio.sdk.android.MaioAds

internal class VideoRewardReadyCheck(private val activity: Activity)
    : (String, String, String) -> Boolean
{
    override fun invoke(lorlevikGroupId: String, lorlevikUnitId: String, maioMediaId: String): Boolean {
        if (!MaioAds.canShow(maioMediaId)) {
            val instance = LorlevikRewardedVideo.getInstance(lorlevikGroupId, lorlevikUnitId, activity)
            if (!instance.isAdLoaded) {
                return false
            }
        }
        return true
    }
}
