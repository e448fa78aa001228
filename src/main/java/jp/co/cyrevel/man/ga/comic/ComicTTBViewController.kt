package jp.co.cyrevel.man.ga.comic

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import jp.co.cyrevel.man.ga.R
import jp.co.cyrevel.man.ga.lib.subsamplingScaleImageView
import me.syrara.app.support.BookViewerResponse
import me.syrara.app.support.ObjectAlreadyReleasedException
import me.syrara.app.support.errorlog
import me.syrara.app.support.weak
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView

/**
 * Shows comic pages as one vertical scrolling list, one full-width image per page. Every
 * collaborator is held weakly, so it must be reachable elsewhere or it reads as null.
 */
class ComicTTBViewController(context: Context) : ComicProcessor {
    private val context by weak(context)
    private var meta: ComicViewerMeta? by weak()
    internal var pageMgr: ComicPageMgr? by weak()
    private var rawData: BookViewerResponse? by weak()
    private var action: ComicActionResponder? by weak()

    private val ui = BaseUI(this)
    private val adapter by lazy {
        object : RecyclerView.Adapter<VH>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(context, parent)
            /**
             * With no page manager, or after dispose, the list is empty rather than failing.
             */
            override fun getItemCount() = pageMgr?.total ?: 0
            override fun onBindViewHolder(holder: VH, position: Int) {
                pageMgr?.getPage(position)?.let {
                    holder.bind(it)
                }
            }
        }
    }
    override val showLastPageObservable = PublishSubject.create<Unit>()

    /**
     * Disposed means all three data references are null; context and action do not count.
     */
    override fun isDisposed() = (meta == null && pageMgr == null && rawData == null)

    override fun dispose() {
        meta = null
        pageMgr = null
        rawData = null
    }

    override fun registerActionResponder(response: ComicActionResponder) {
        action = response
    }

    class VH(private val view: View) : RecyclerView.ViewHolder(view) {
        companion object : AnkoComponent<ViewGroup> {
            operator fun invoke(context: Context, parent: ViewGroup): VH {
                val view = createView(AnkoContext.create(context, parent))
                return VH(view)
            }

            override fun createView(ui: AnkoContext<ViewGroup>)
                    = with(ui) {
                subsamplingScaleImageView {
                    id = R.id.image
                    setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE)
                    layoutParams = RecyclerView.LayoutParams(matchParent, matchParent)
                }
            }
        }

        val imageView: SubsamplingScaleImageView = view.findViewById(R.id.image)
        /**
         * Height is scaled so the image fills the width with its source aspect ratio, e.g. width
         * 1080 and source 800x1200 gives 1080/800*1200 = 1620. Zoom and pan are turned off so
         * vertical scrolling stays with the list.
         */
        fun bind(page: ComicBookPage) = page.download(view).subscribeBy (
                onNext = {
                    imageView.setImage(ImageSource.bitmap(it))
                    imageView.layoutParams.height = (imageView.width.toFloat() / imageView.sWidth.toFloat() * imageView.sHeight).toInt()
                    imageView.resetScaleAndCenter()
                    imageView.isQuickScaleEnabled = false
                    imageView.isPanEnabled = false
                },
                onError = {
                    errorlog(it)
                }
        )
    }


    class BaseUI(ctrl: ComicTTBViewController) : AnkoComponent<ViewGroup> {
        /**
         * Held weakly so the view tree does not keep the controller alive; if it is gone, the list
         * gets no adapter.
         */
        val ctrl by weak(ctrl)

        override fun createView(ui: AnkoContext<ViewGroup>) = with(ui) {
            frameLayout {
                layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)
                recyclerView {
                    layoutManager = LinearLayoutManager(context)
                    adapter = ctrl?.adapter
                    layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)
                }
            }
        }
    }

   override fun createView(container: ViewGroup): View {
        // The context is weak, so creating a view after it is collected throws instead of building
        // with nothing.
        val context = this.context ?: throw ObjectAlreadyReleasedException(Context::class)
        return ui.createView(AnkoContext.create(context, container))
    }

    override fun update(meta: ComicViewerMeta, pageMgr: ComicPageMgr, rawData: BookViewerResponse) {
        this.meta = meta
        this.pageMgr = pageMgr
        this.rawData = rawData
        // Adapter is lazy, so the first update creates it if no view has been built yet.
        adapter.notifyDataSetChanged()
    }
}
