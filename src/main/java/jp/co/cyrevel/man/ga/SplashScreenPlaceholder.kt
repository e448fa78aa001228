/*
 * Builds a full-screen splash layout with Anko and removes it once a chain of startup requests
 * completes. createView shows the stored splash image from SplashScreen.loadImage, centered on its
 * optional background color, or a bundled drawable on a cyan background when nothing is stored,
 * and keeps the root in splashView. load must run after createView, because its last step reads
 * splashView. Builder hands the new instance to a caller's block before building, so the caller
 * can keep it and call load later.
 */
package jp.co.cyrevel.man.ga

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout

import com.google.firebase.messaging.FirebaseMessaging

import io.reactivex.Observable

import jp.co.cyrevel.man.ga.lib.AccountMgr

import me.syrara.app.ad.AdSettingManager
import me.syrara.app.support.ApiResponse
import me.syrara.app.support.DeviceInfoHelper
import me.syrara.app.support.SplashScreen
import me.syrara.app.support.removeFromParent
import me.syrara.app.support.weak

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout

import unnamed.reloadAd

class SplashScreenPlaceholder(context: Context) : AnkoComponent<Context> {

    val context by weak(context)
    /**
     * Set only by createView; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var splashView: View

    override fun createView(ui: AnkoContext<Context>): RelativeLayout {
        val settings = SplashScreen.loadImage()
        if (settings != null) {
            return ui.relativeLayout {
                // A null payload or background keeps the default color; a string Color.parseColor
                // cannot read throws IllegalArgumentException.
                settings.meta.payload?.background
                    ?.let { backgroundColor = Color.parseColor(it) }
                bringToFront()
                imageView {
                    id = R.id.logoImage
                    maxWidth = matchParent
                    maxHeight = matchParent
                    settings.loadInto(this)
                }.lparams {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
            }.also {
                splashView = it
            }
        } else {
            return ui.relativeLayout {
                backgroundColorResource = R.color.strong_cyan
                bringToFront()
                imageView {
                    id = R.id.logoImage
                    imageResource = R.drawable.ic_syrara_cat
                }.lparams(width = context.dip(80), height = context.dip(94)) {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
            }.also {
                splashView = it
            }
        }

    }

    // Runs the startup requests in order, then hides and detaches the splash view
    fun load(): Observable<ApiResponse> =
        Observable.just(Unit)
            .flatMap {
                // Each flatMap subscribes to the next request only after the previous one emits,
                // so the steps run strictly in sequence and an error in any of them stops the
                // rest.
                DeviceInfoHelper.createAccount()
            }
            .flatMap {
                DeviceInfoHelper.deviceLogin()
            }
            .flatMap {
                AdSettingManager.request()
            }
            .map {
                // Side effect only: the ad-settings response passes through unchanged.
                reloadAd()
                it
            }
            .flatMap {
                AccountMgr.checkStatus()
            }
            .flatMap {
                DeviceInfoHelper.postData().also {
                    // The topic subscription happens only with a non-blank FCM token, but
                    // postData's observable is returned either way.
                    DeviceInfoHelper.fcmTokenId?.let {
                        if (it.isNotBlank()) {
                            FirebaseMessaging.getInstance().subscribeToTopic("mobileapp-android")
                        }
                    }
                }
            }
            .map {
                splashView.visibility = View.GONE
                splashView.removeFromParent()
                it
            }

    class Builder {
        var block: ((SplashScreenPlaceholder) -> Unit)? = null

        fun init(init: (SplashScreenPlaceholder) -> Unit): Builder {
            this.block = init
            return this
        }

        /**
         * The block runs before createView, so it must not read splashView.
         */
        fun build(context: Context): RelativeLayout =
            SplashScreenPlaceholder(context)
                .apply { block?.invoke(this) }
                .createView(AnkoContext.create(context))
    }

}
