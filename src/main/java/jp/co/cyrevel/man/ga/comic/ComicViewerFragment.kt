/*
 * Shows one comic book in a fragment. The companion builds the arguments bundle from title code,
 * volume, story, page and free flag, and the lazy meta property reads it back into a MetaViewModel
 * whose book response is observed. When a response arrives, doAfterRequest builds a ComicPageMgr
 * and a page list, picks a top-to-bottom or right-to-left controller, swaps its view into
 * contentView and sends tracking events. Image taps switch between full screen and a visible app
 * bar. The last-page screen is started with request code 16, and its result either renews the
 * metadata and observes again, or jumps to a page.
 */
package jp.co.cyrevel.man.ga.comic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProviders
import io.repro.android.Repro
import jp.co.cyrevel.man.ga.R
import jp.co.cyrevel.man.ga.lib.AccountMgr
import jp.co.cyrevel.man.ga.view.CommonActivity
import me.syrara.app.ad.AdSettingManager
import me.syrara.app.support.AbstractActivity
import me.syrara.app.support.AbstractFragment
import me.syrara.app.support.AdInventoryResponse
import me.syrara.app.support.BaseFragmentUI
import me.syrara.app.support.BookViewerResponse
import me.syrara.app.support.CannotBeNullException
import me.syrara.app.support.FRAGMENT
import me.syrara.app.support.LogicImperfection
import me.syrara.app.support.NotSupportException
import me.syrara.app.support.appContext
import me.syrara.app.support.errorlog
import me.syrara.app.support.getColorCompat
import me.syrara.app.support.observe
import me.syrara.app.support.trace
import me.syrara.app.support.unwrap
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.support.v4.UI as fragmentUI

class ComicViewerFragment : AbstractFragment(), ComicActionResponder {
    companion object : AbstractFragment.Factory {
        override val TYPE = FRAGMENT.COMIC_VIEWER
        const val UPDATE_META = "UPDATE_META"
        const val JUMP_TO = "JUMP_TO"

        /**
         * Builds the last-page address from the metadata; the segment before "t/" gains an "s"
         * only when free is false, so free=false, titleCode "abc", volume 2, story 3 ends in
         * "st/abc/v/2/s/3".
         */
        private fun getLastPageUrl(meta: ComicViewerMeta) = "https://www.manga-viewer.example/mobileapp/android/v1/books/last_page/${if (meta.free) {
            ""
        } else {
            "s"
        }}t/${meta.titleCode}/v/${meta.volumeId}/s/${meta.storyNum}"


        /**
         * A missing pagesTotal gives a total of zero.
         */
        private fun getPageMgr(bookInfoRawData: BookViewerResponse):ComicPageMgr {
            val pageMgr = ComicPageMgr()
            pageMgr.total = bookInfoRawData.pagesTotal ?: 0
            trace("${pageMgr.total}, ${bookInfoRawData.pagesTotal}")
            return pageMgr
        }

        /**
         * Each page's num is looked up in pageMap and the value is decremented, so a mapped 5
         * becomes index 4. Image addresses are volumeUrl, "/", then page.url, and blockLength
         * falls back to 128. The filtered list is stored in pageMgr and also returned.
         */
        private fun getPageContents(bookInfoRawData: BookViewerResponse, pageMgr: ComicPageMgr):List<ComicBookPage> {
            val pageContents = mutableListOf<ComicBookPage>()
            bookInfoRawData.pageList.
                    orEmpty().
                    forEach { page ->
                      val index = bookInfoRawData.
                              pageMap?.
                              let { pageMap -> page.num?.toString()?.let { pageMap[it] } }?.
                              dec() ?:
                              run {
                                  // A page with no num, no pageMap or no map entry is skipped; the
                                  // forEach moves on to the next page.
                                  errorlog("page contents index error")
                                  return@forEach
                              }
                      pageContents.add(
                              ComicBookPage(
                                      index,
                                      bookInfoRawData.blockLength?:128,
                                      page,
                                      buildString{
                                          // The labelled return leaves buildString as well, so the
                                          // half-built string is dropped and no page is added when
                                          // volumeUrl or page.url is null.
                                          append(bookInfoRawData.volumeUrl?:run {
                                              errorlog("page contents error")
                                              return@forEach
                                          })
                                          append('/')
                                          append(page.url?:run {
                                              errorlog("page contents error")
                                              return@forEach
                                          })
                                      }

                              )
                      )
                    }
            pageMgr.setContents(pageContents)
            return pageContents
        }

        /**
         * The given bundle is copied into a fresh one, so later edits by the caller do not reach
         * the fragment's arguments.
         */
        override fun invoke(bundle: Bundle) = ComicViewerFragment().apply {
            arguments = Bundle().apply { putAll(bundle) }
        }

        /**
         * With only a title code, this opens volume 1, story 1, page 1 as free.
         */
        operator fun invoke(
                titleCode: String,
                volumeId: Int = 1,
                storyNum: Int = 1,
                pageNum: Int = 1,
                free: Boolean = true
        ) = ComicViewerFragment().apply {
            arguments = createBundle(titleCode, volumeId, storyNum, pageNum, free)
        }

        operator fun invoke(meta: ComicViewerMeta) = invoke(meta.titleCode, meta.volumeId, meta.storyNum, meta.pageNum, meta.free)

        /**
         * The generic start is refused, so callers must go through the metadata overload below.
         */
        override fun start(context: Context?, bundle: Bundle, init: (Bundle.() -> Unit)?) {
            throw NotSupportException()
        }

        fun start(
                context: Context?,
                meta: ComicViewerMeta,
                bundle: Bundle = Bundle(),
                init: Bundle.() -> Unit = LeaveBundleUnchanged
        ) {
            // Wraps meta and init in PutMetaBundle and hands them to the base start, which is the
            // only supported way to launch this screen.
            super.start(context, bundle, PutMetaBundle(meta, init))
        }

        fun createBundle(
                titleCode: String,
                volumeId: Int = 1,
                storyNum: Int = 1,
                pageNum: Int = 1,
                free: Boolean = true
        ) = Bundle().apply {
            // These keys must match the ones read by the meta property, and the numeric defaults
            // there equal the ones here.
            putString("ARG_TYPE", TYPE)
            putString("ARG_TITLE_CODE", titleCode)
            putInt("ARG_VOLUME_ID", volumeId)
            putInt("ARG_STORY_NUM", storyNum)
            putInt("ARG_PAGE_NUM", pageNum)
            putBoolean("ARG_FREE", free)
        }

        fun createBundle(meta: ComicViewerMeta) = createBundle(meta.titleCode, meta.volumeId, meta.storyNum, meta.pageNum, meta.free)

    }



    override val baseUI: BaseFragmentUI = ComicViewerUI()
    /**
     * First accessed in createContentView, which runs this initializer. It throws when there are
     * no arguments or no title code, and fills the other fields with the same defaults as
     * createBundle.
     */
    private val meta: MetaViewModel by lazy {
        ViewModelProviders.of(this).get(MetaViewModel::class.java).also { trace(it) }.apply {
            val args = arguments ?: throw LogicImperfection("")
            init(
                    ComicViewerMeta(
                            args.getString("ARG_TITLE_CODE") ?: throw CannotBeNullException("ARG_TITLE_CODE"), // 基本的には絶対nullにならない
                            args.getInt("ARG_VOLUME_ID", 1),
                            args.getInt("ARG_STORY_NUM", 1),
                            args.getInt("ARG_PAGE_NUM", 1),
                            args.getBoolean("ARG_FREE", true)
                    )
            )
        }
    }

    /**
     * The vertical layout created in createContentView; initSubFragment replaces its children and
     * dispose clears it.
     */
    internal var contentView:ViewGroup? = null
    private var pageMgr: ComicPageMgr?=null
    /**
     * Returns true only for the last-page item, so other menu items are left to other handlers.
     */
    override var actionMenuOnClick:((MenuItem) -> Boolean)? = {
        when(it.itemId) {
            R.id.action_last_page -> {
                openLastPage()
                true
            }
            else -> false
        }
    }

    /**
     * Sets the same immersive flags as fullScreen on every resume, but leaves the app bar as it
     * is.
     */
    override fun onResume() {
        super.onResume()
        activity?.apply {
            window?.apply {
                // full screen
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }
    }

    override fun onStart() {
        super.onStart()
        HistoryUtil.start()
    }

    override fun onStop() {
        super.onStop()
        // Pairs with HistoryUtil.start in onStart; nothing is sent when meta has no current value.
        meta.raw?.value?.let(HistoryUtil::send)
    }

    override fun onDestroy() {
        super.onDestroy()
        Repro.track("【完了】ビューワーを閉じる")
    }

    override fun createContentView(): View {
        // 読み込み準備
        meta.bookInfoRawData?.observe(this, ::doAfterRequest)
        return fragmentUI {
            frameLayout {
                linearLayout {
                    orientation = LinearLayout.VERTICAL
                    id = R.id.content
                    contentView = this
                }.lparams(matchParent, matchParent)
            }
        }.view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showLogo = false
        showSearch = false
        showBackArrow()
        actionMenu = R.menu.last_page_menu
    }

    /**
     * A cancelled result returns at once. Result codes other than OK and CANCELED go to super and
     * then still reach the request-code switch below.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(resultCode) {
            Activity.RESULT_OK -> { }
            Activity.RESULT_CANCELED -> return
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
        when(requestCode) {
            // Request code 16 is the one openLastPage uses. ARG_FLAG picks the action: UPDATE_META
            // applies the metadata parsed by toMeta, skipped when that is null; JUMP_TO moves to
            // KEY_PAGE_NUM, default 1.
            16 -> data?.
                    extras?.
                    let { extras ->
                        extras.getString("ARG_FLAG")?.let {
                            when(it) {
                                UPDATE_META -> extras.toMeta()?.let { updated -> updateMeta(updated) }
                                JUMP_TO -> meta.jumpTo(extras.getInt("KEY_PAGE_NUM", 1))
                            }
                        }
                    }
        }
    }

    /**
     * Counts as disposed only once both fields are null, which is exactly what dispose sets.
     */
    override fun isDisposed(): Boolean = pageMgr == null && contentView == null

    override fun dispose() {
        pageMgr = null
        contentView = null
    }

    override fun onBackArrowPressed(view: View) {
        super.onBackArrowPressed(view)
        activity?.finish()
    }

    /**
     * Hides the app bar, makes the status bar transparent and enters sticky immersive mode.
     * showInfo undoes the first two but leaves the flags set.
     */
    private fun fullScreen() {
        baseUI.appBar.visibility = View.GONE
        activity?.window?.statusBarColor = Color.TRANSPARENT
        activity?.run {
            window?.apply {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }
    }

    private fun showInfo() {
        baseUI.appBar.visibility = View.VISIBLE
        activity?.window?.apply {
            statusBarColor = appContext.resources.getColorCompat(R.color.main)
        }
    }

    /**
     * A visible app bar means the tap goes to full screen; any other visibility shows it again.
     */
    override fun onImageClick(v: View) {
        when(baseUI.appBar.visibility) {
            View.VISIBLE -> fullScreen()
            else -> showInfo()
        }
    }

    override fun onUserSwipeImage() {
        fullScreen()
    }

    internal fun openLastPage(){
        context.unwrap(meta.raw?.value) { ctx, _meta ->
            startActivityForResult(
                    CommonActivity.intent(ctx, LastPageFragment.createBundle(getLastPageUrl(_meta))),
                    16)
        }
    }
    /**
     * Drops this fragment's observers on raw and bookInfoRawData and renews with the new metadata
     * when it is non-null. It then observes bookInfoRawData again so doAfterRequest runs for the
     * new book; raw is observed again inside initSubFragment.
     */
    private fun updateMeta(meta: ComicViewerMeta?) {
        this.meta.run {
            raw?.removeObservers(this@ComicViewerFragment)
            bookInfoRawData?.removeObservers(this@ComicViewerFragment)
            meta?.let { renew(it) }
            bookInfoRawData?.observe(this@ComicViewerFragment, this@ComicViewerFragment::doAfterRequest)
        }
    }
    /**
     * Null responses are ignored. The starting index is the metadata pageNum, or 0 with no
     * metadata, and the pageMgr field is assigned only after the controller is set up.
     */
    private fun doAfterRequest(res: BookViewerResponse?) {
        res?.also {
            val pageMgr = getPageMgr(res)
            pageMgr.index = meta.raw?.value?.pageNum ?: 0
            getPageContents(res, pageMgr)
            initSubFragment(res, pageMgr)
            this.pageMgr = pageMgr
            this.title = res.infoName
            res.titleCode.unwrap(
                    res.authors,
                    res.genre,
                    res.tags,
                    TrackComicViewContent
            )
            // The free and paid events exclude each other, and a null isFree sends neither; the
            // limited-time and wait-for-free events are sent on their own.
            res.tracking?.let { tr ->
                when {
                    (tr.isFree == true) -> Repro.track("【画面】閲覧_すべて￥0")
                    (tr.isFree == false) -> Repro.track("【画面】閲覧_課金")
                }
                (tr.isRestricted == true).takeIf { it }?.let {
                    Repro.track("【画面】閲覧_期間限定")
                }

                (tr.isFreeForWait == true).takeIf { it }?.let {
                    Repro.track("【画面】閲覧_待つと無料")
                }
            }

            // The genre value is appended to the event name.
            res.genre?.let {
                Repro.track("【画面】閲覧_$it")
            }
        }
    }

    /**
     * Does nothing unless the context is an AbstractActivity. A ttb of true selects the
     * top-to-bottom controller, while false or null selects right-to-left.
     */
    private fun initSubFragment(res: BookViewerResponse, pageMgr: ComicPageMgr) {
        (context as? AbstractActivity)?.let { activity ->
            val contentView: ComicProcessor = when(res.ttb == true) {
                true -> ComicTTBViewController(activity)
                false -> ComicRTLViewController(activity)
            }

            // Removing every raw observer owned by this fragment stops an UpdateOnMetaChange bound
            // to an earlier controller before the new one is attached at the end.
            meta.raw?.removeObservers(this@ComicViewerFragment)
            contentView.apply {
                // The local contentView is the controller; the qualified one is the layout field
                // whose children are replaced by the controller's view.
                this@ComicViewerFragment.contentView?.run {
                    removeAllViews()
                    addView(createView(this))
                }
                registerActionResponder(this@ComicViewerFragment)
            }

            // Only with a current metadata value does the controller get updated and subscribe
            // OpenLastPageOnShow to its last-page stream.
            meta.raw?.value?.also {
                contentView.apply {
                    update(it, pageMgr, res)
                    showLastPageObservable.subscribe(
                            OpenLastPageOnShow(
                                    contentView,
                                    activity,
                                    this@ComicViewerFragment,
                                    res,
                                    pageMgr
                            )
                    )
                }
                // The interstitial is skipped when isPremium is exactly true or when
                // displayAdvertise is explicitly false; a null displayAdvertise still shows it.
                if (AccountMgr.isPremium != true && res.displayAdvertise != false) {
                    AdSettingManager.showInterstitial(activity, AdInventoryResponse.Type.FIRST_PAGE)
                }
            }

            meta.raw?.observe(
                    this@ComicViewerFragment,
                    UpdateOnMetaChange(
                            contentView,
                            activity,
                            this@ComicViewerFragment,
                            res,
                            pageMgr
                    )
            )
        }
    }
}
