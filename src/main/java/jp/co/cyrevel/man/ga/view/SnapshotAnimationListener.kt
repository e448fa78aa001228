/*
 * When an animation finishes, clears and hides the fragment's snapshot image, turns off the swipe
 * view's drawing cache and resets the go-back flag and image status tag.
 */
package jp.co.cyrevel.man.ga.view

import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import jp.co.cyrevel.man.ga.R
import me.syrara.app.support.weak
import me.syrara.app.webcore.WebCoreProvider

class SnapshotAnimationListener(
    private val client: BaseWebViewClient, private val view: WebCoreProvider,
    private val newProgress: Int
) : Animation.AnimationListener {
    /**
     * The fragment's image view is looked up once, at construction; if it is null, onAnimationEnd
     * does nothing.
     */
    val imageView: ImageView? by weak(client.fragment?.ui?.imageView)

    override fun onAnimationEnd(animation: Animation?) {
        imageView?.run {
            // Resource id 0 removes the current drawable.
            setImageResource(0)
            client.fragment?.ui?.swipeView?.isDrawingCacheEnabled = false
            visibility = View.GONE
            client.fragment?.isGoBack = false
            setTag(R.id.tagImageStatus, false)
        }
    }

    override fun onAnimationRepeat(animation: Animation?) {
    }

    override fun onAnimationStart(animation: Animation?) {
    }
}
