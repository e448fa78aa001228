/*
 * Shows a comic as a right-to-left pager whose pager positions run opposite to page indexes, with
 * a page label and reversed seek bar at the bottom. The controller keeps weak references to the
 * viewer metadata, page manager and response data, and BaseUI and the per-page items read them
 * back through it. `createView` must run before `update`, since `update` touches the pager and
 * info layout that only exist once the view is built. On each page change, the listener turns the
 * pager position into a page index, moves the seek bar and records reading history.
 */
package jp.co.cyrevel.man.ga.comic

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import jp.co.cyrevel.man.ga.R
import jp.co.cyrevel.man.ga.lib.AccountMgr
import me.syrara.app.ad.AdSettingManager
import me.syrara.app.support.AdInventoryResponse
import me.syrara.app.support.BookViewerResponse
import me.syrara.app.support.ObjectAlreadyReleasedException
import me.syrara.app.support.trace
import me.syrara.app.support.weak
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.sdk27.coroutines.onSeekBarChangeListener

class ComicRTLViewController(context: Context) : ComicProcessor {

    /**
     * The context and the three data fields below are nullable reads, so every user checks for
     * null instead of assuming the data is still there.
     */
    internal val context by weak(context)
    internal var meta by weak<ComicViewerMeta>()
    internal var pageMgr by weak<ComicPageMgr>()
    internal var rawData by weak<BookViewerResponse>()

    internal var action by weak<ComicActionResponder>()

    internal val ui = BaseUI(this)

    override val showLastPageObservable = PublishSubject.create<Unit>()

    /**
     * The same lazily built adapter is attached to the pager in BaseUI and refreshed in `update`.
     */
    private val adapter by lazy(ComicRTLPagerAdapterFactory(this, context))

    override fun createView(container: ViewGroup): View {
        val ctx = context ?: throw ObjectAlreadyReleasedException(Context::class)
        return ui.createView(AnkoContext.create(ctx, container))
    }

    override fun update(meta: ComicViewerMeta, pageMgr: ComicPageMgr, rawData: BookViewerResponse) {
        this@ComicRTLViewController.meta = meta
        this@ComicRTLViewController.pageMgr = pageMgr
        this@ComicRTLViewController.rawData = rawData
        // This runs after the three fields are set because the banner check reads `rawData`.
        ui.addBanner()

        // The adapter is refreshed first so the new page count is known before jumping. With max 9
        // (ten pages), page 1 gives position 9 and page 10 gives position 0. Page 0 would give 10,
        // which is out of range, so it falls back to max.
        adapter.notifyDataSetChanged()
        // pages run right to left, so the pager index counts down from max
        ui.viewPager.setCurrentItem((pageMgr.max - meta.pageNum + 1).takeIf { it >= 0 && it <= pageMgr.max }
                ?: pageMgr.max, false)
    }

    override fun registerActionResponder(response: ComicActionResponder) {
        this@ComicRTLViewController.action = response
    }

    /**
     * Reports disposed only when all three references are null, whether they were cleared by
     * `dispose` or released.
     */
    override fun isDisposed(): Boolean =
        this@ComicRTLViewController.meta == null && pageMgr == null && rawData == null

    override fun dispose() {
        meta = null
        pageMgr = null
        rawData = null
    }

    /**
     * Builds the pager and the bottom info bar. It holds the controller weakly and reads its
     * adapter and data through it.
     */
    class BaseUI(ctrl: ComicRTLViewController) : AnkoComponent<ViewGroup> {

        val ctrl by weak(ctrl)

        lateinit var infoLayout: ViewGroup
        lateinit var pageView: TextView
        lateinit var seek: SeekBar
        lateinit var viewPager: ViewPager

        /**
         * The setter uses `infoLayout`, so it can only be assigned after `createView`.
         */
        var showSeekBar: Boolean = true
            set(value) {
                field = value
                infoLayout.visibility = if (value) View.VISIBLE else View.GONE
            }

        override fun createView(ui: AnkoContext<ViewGroup>): FrameLayout = with(ui) {
            frameLayout {
                // rtl
                viewPager = ankoView({ RtlViewPager(it) }, theme = 0) {
                    adapter = ctrl?.adapter
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                        override fun onPageSelected(position: Int) {
                            // The label becomes null if the controller or page manager is gone.
                            // With max 9 and position 9, the index is 0, seek progress is 0 and
                            // the label reads "1 / 10".
                            pageView.text = ctrl?.run {
                                pageMgr?.let {
                                    val max = it.max
                                    this@BaseUI.ctrl?.pageMgr?.index =
                                            max - position
                                    seek.max = max
                                    seek.progress = max - position
                                    "${max - position + 1} / ${max + 1}"
                                }
                            }
                            // History gets the raw pager position, not the page index computed
                            // above.
                            ctrl?.meta?.let { HistoryUtil.read(position, it) }
                        }

                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        }

                        override fun onPageScrollStateChanged(state: Int) {
                            trace("onPageScrollStateChanged")
                        }
                    })
                    // The swipe-out listener receives this BaseUI, so it can reach the views and
                    // controller.
                    setOnSwipeOutListener(ComicRTLSwipeOutListener(this@BaseUI))
                }
                linearLayout {
                    infoLayout = this
                    orientation = LinearLayout.VERTICAL
                    linearLayout {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        pageView = textView {
                            id = R.id.pageView
                            textColorResource = android.R.color.black
                        }.lparams {
                            margin = dip(16)
                        }
                        // reversedMode
                        seek = ankoView({ ReversedSeekBar(it) }, theme = 0) {
                            id = R.id.seekBar
                            // The seek listener also gets this BaseUI, presumably to drive the
                            // pager from seek changes.
                            onSeekBarChangeListener(init = ComicRTLSeekBarListener(this@BaseUI))
                        }.lparams(width = matchParent) {
                            weight = 1f
                        }
                    }.lparams(width = matchParent)
                }.lparams(width = matchParent) {
                    gravity = Gravity.BOTTOM
                }
            }
        }

        /** The footer banner, once, after update() has set the data it depends on. */
        fun addBanner() = with(infoLayout) {
                    // Before any banner is added, `infoLayout` has exactly one child, the
                    // label-and-seek row, so this check stops a second banner. A null `isPremium`
                    // or a null `displayAdvertise` still lets the ad show. If `getBanner` returns
                    // null, nothing is added.
                    if (childCount == 1 && AccountMgr.isPremium != true && ctrl?.rawData?.displayAdvertise != false) {
                        AdSettingManager
                                .getBanner(context, AdInventoryResponse.Type.VIEWER_FOOTER, AdInventoryResponse.Format.BANNER)
                                ?.run {
                                    layoutParams = LinearLayout.LayoutParams(
                                            matchParent,
                                            LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                                        gravity = Gravity.CENTER_HORIZONTAL
                                    }
                                    addView(this)
                                }
                    }
        }


    }

    /**
     * Creates the image view for one pager slot. It loads the page at index max minus `position`,
     * so it matches the reversed order used by the pager listener.
     */
    class PageViewItemUI(mgr: ComicPageMgr?, val position: Int) : AnkoComponent<ViewGroup> {

        lateinit var image: SubsamplingScaleImageView

        private val mgr by weak(mgr)

        override fun createView(ui: AnkoContext<ViewGroup>): SubsamplingScaleImageView = with(ui) {
            // Only the first emission of the download is used. Errors go to LogPageError and the
            // bitmap goes to ShowPageBitmap.
            ankoView({ SubsamplingScaleImageView(it) }, theme = 0) {
                // a manager released between the two reads leaves the view unconfigured
                mgr?.getPage((mgr?.max ?: return@ankoView) - position)
                        ?.download(this)
                        ?.take(1)
                        ?.subscribeBy(
                                onError = LogPageError,
                                onNext = ShowPageBitmap(this))
                // Resets zoom and centering when the view is created.
                resetScaleAndCenter()
                image = this
                // Double-tap zoom animates over 300 ms.
                setDoubleTapZoomDuration(300)
            }
        }
    }

}
