/*
 * Splash screen that shows a centered cat image on a cyan background while ad settings load and
 * the account status is checked. Ad settings are requested first and ads are reloaded, then
 * AccountMgr.checkStatus runs. Each status it emits launches MainActivity in a fresh task. Errors
 * are only logged, so no navigation happens on failure.
 */
package jp.co.cyrevel.man.ga

import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.RelativeLayout

import com.bumptech.glide.Glide

import io.reactivex.rxkotlin.subscribeBy

import jp.co.cyrevel.man.ga.base.BaseActivity
import jp.co.cyrevel.man.ga.lib.AccountMgr

import me.syrara.app.ad.AdSettingManager
import me.syrara.app.support.disposedBy
import me.syrara.app.support.errorlog

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.relativeLayout

import unnamed.reloadAd

class SplashScreenActivity : BaseActivity(), AnkoComponent<SplashScreenActivity> {
    override fun onCreate(savedInstanceState: Bundle?) {
        // スプラッシュ用テーマ
        setTheme(R.style.AppTheme_Launcher)
        // The theme and this background are set before super.onCreate and before the view is
        // built, so they apply from the first frame.
        window.setBackgroundDrawableResource(R.color.strong_cyan)
        super.onCreate(savedInstanceState)
        // The true flag makes Anko set the built layout as this activity's content view.
        createView(AnkoContext.create(this, this, true))

        AdSettingManager
            .request()
            .map {
                reloadAd()
                it
            }
            .flatMap { AccountMgr.checkStatus() }
            .subscribeBy(
                onError = ::errorlog,
                onNext = {
                    val intent = Intent(this, MainActivity::class.java).apply {
                        // Clearing the task removes this splash screen from the back stack, so
                        // pressing Back in MainActivity does not return here.
                        addFlags(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK or FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    startActivity(intent)
                }
            )
            .disposedBy(disposeBag)
    }

    override fun createView(ui: AnkoContext<SplashScreenActivity>) = with(ui) {
        relativeLayout {
            backgroundResource = R.color.strong_cyan

            imageView {
                Glide.with(this@SplashScreenActivity)
                    .load(R.drawable.ic_syrara_cat)
                    .into(this)
            }.lparams(dip(48), WRAP_CONTENT) {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
        }
    }
}
