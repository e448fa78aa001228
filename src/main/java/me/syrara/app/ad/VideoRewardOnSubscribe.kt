package me.syrara.app.ad

import android.app.Activity

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

import me.syrara.app.support.LogicInterrupt

/**
 * maio, fluctの優先順に扱う
 * fluctはダイアログ等で対処する
 */
internal class VideoRewardOnSubscribe(val ad: String, val activity: Activity) :
        ObservableOnSubscribe<AdSettingManager.Reward> {

    override fun subscribe(observable: ObservableEmitter<AdSettingManager.Reward>) {
        val ids = AdSettingManager.getIds(ad)
        // without the ids there is no video to play: end with an error
        ids?.unwrap(VideoRewardAttempt(this, observable)) ?: observable.tryOnError(LogicInterrupt())
    }

}
