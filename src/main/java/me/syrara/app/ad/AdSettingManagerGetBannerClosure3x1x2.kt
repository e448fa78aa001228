package me.syrara.app.ad

import android.view.View

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.doubleclick.PublisherAdView

import me.syrara.app.support.errorlog

class AdSettingManagerGetBannerClosure3x1x2(private val view: PublisherAdView) : AdListener() {

    override fun onAdFailedToLoad(errorCode: Int) {
        super.onAdFailedToLoad(errorCode)
        errorlog("onAdFailedToLoad($errorCode)")
        view.visibility = View.GONE
    }
}
