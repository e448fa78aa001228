/*
 * Implements the maio SDK listener by only logging each event: failures go to the error log and
 * every other callback goes to trace. The class is open, so a subclass can override single events
 * and keep the logging of the rest.
 */
package me.syrara.app.ad

import jp.maio.sdk.android.FailNotificationReason
import jp.maio.sdk.android.MaioAdsListenerInterface

import me.syrara.app.support.errorlog
import me.syrara.app.support.trace

/**
 * イベントリスナのハンドリング
 */
open class MaioListener: MaioAdsListenerInterface {
    override fun onInitialized() {
        trace("onInitialized")
    }

    /**
     * reason and message may be null, and the string template prints them as null.
     */
    override fun onFailed(reason: FailNotificationReason?, message: String?) {
        errorlog("onFailed($reason, $message)")
    }

    override fun onChangedCanShow(zoneId: String?, canShow: Boolean) {
        trace("onChangedCanShow($zoneId, $canShow)")
    }

    override fun onClosedAd(zoneId: String?) {
        trace("onClosedAd($zoneId)")
    }

    override fun onOpenAd(zoneId: String?) {
        trace("onOpenAd($zoneId)")
    }

    override fun onStartedAd(zoneId: String?) {
        trace("onStartedAd($zoneId)")
    }

    override fun onFinishedAd(playtime: Int, skipped: Boolean, duration: Int, zoneId: String?) {
        trace("onFinishedAd($playtime, $skipped, $duration, $zoneId)")
    }

    override fun onClickedAd(zoneId: String?) {
        trace("onClickedAd($zoneId)")
    }
}
