/*
 * Builds a new PagerAdapter on each call, sized by the controller's page manager, with one view
 * per page created for its position. Each view is added to the container when created and removed
 * when destroyed, and the view itself is the page key. Tapping a page reports the click to the
 * controller's action and toggles the seek bar.
 */
package jp.co.cyrevel.man.ga.comic

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import org.jetbrains.anko.AnkoContext

class ComicRTLPagerAdapterFactory(
    private val controller: ComicRTLViewController,
    private val context: Context
) : () -> PagerAdapter {

    override fun invoke(): PagerAdapter {
        return object : PagerAdapter() {
            override fun isViewFromObject(view: View, obj: Any): Boolean {
                // Matches because instantiateItem returns the view itself as the page key.
                return obj == view
            }

            override fun getCount(): Int {
                // With no page manager, the pager shows no pages.
                return controller.pageMgr?.total ?: 0
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = ComicRTLViewController.PageViewItemUI(controller.pageMgr, position)
                    .createView(AnkoContext.create(context, container))
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                view.setOnClickListener { v ->
                    controller.action?.onImageClick(v)
                    // Each tap flips the flag, so a second tap restores the earlier seek bar
                    // state.
                    controller.ui.showSeekBar = controller.ui.showSeekBar.not()
                }

                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                (obj as? View)?.let { view ->
                    container.removeView(view)
                }
            }
        }
    }
}
