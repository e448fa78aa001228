/*
 * Opens the banner's link outside the app. As a suspend function object taking a coroutine scope
 * and the tapped view, it ignores both, builds a view intent for the stored link and hands it to
 * the UI's current activity.
 */
package jp.co.cyrevel.man.ga

import android.content.Intent
import android.net.Uri
import android.view.View
import kotlinx.coroutines.CoroutineScope
import me.syrara.app.support.SplashScreen
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko._RelativeLayout

/**
 * バナーリンク先の転送
 */
class OpenSplashLink(private val link: String,
                     private val splashImageInfo: SplashScreen.SplashImageInfo,
                     private val relativeLayout: _RelativeLayout,
                     private val withContext: AnkoContext<*>,
                     private val ui: MainActivityUI) : suspend (CoroutineScope, View?) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, view: View?) {

        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(link)
        // With the safe call, nothing is started once the UI no longer holds an activity.
        ui.activity?.startActivity(intent)
    }
}
