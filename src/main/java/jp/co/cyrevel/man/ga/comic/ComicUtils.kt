package jp.co.cyrevel.man.ga.comic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import me.syrara.app.support.BASE_URL
import me.syrara.app.support.LogicImperfection
import me.syrara.app.support.SP_KEY

fun ComicBookPage.download(view: View) = downloadBy(this, view)

fun ComicBookPage.download(fragment: Fragment) = downloadBy(this, fragment)

fun ComicBookPage.download(context: Context) = downloadBy(this, context)

/**
 * Rebuilds a page image from square tiles: each tile at grid position (x, y) is drawn at the
 * offset stored in shuffleMap, taken in column order (all y for x = 0, then x = 1).
 */
internal fun downloadBy(page: ComicBookPage, component: Any) = Observable.create<Bitmap> {
    if(page.shuffleMap == null) {
        it.onError(LogicImperfection("shuffleMap is null"))
        return@create
    }
    // Pages that are not valid load a fixed placeholder image instead of their own url (on the host setting when set).
    val url = if(page.valid) page.url else "${if (SP_KEY.get(SP_KEY.HOST, "").isNullOrBlank()) "https://images.example/" else BASE_URL}mobileapp/skip2.png"
    val manager = when(component) {
        is View -> Glide.with(component)
        is Fragment -> Glide.with(component)
        is Context -> Glide.with(component)
        else -> throw LogicImperfection("cannot init glide with $component")
    }
    val request = manager.asBitmap().load(url).submit()
    // Blocks until loaded, so the work is subscribed on the io scheduler below.
    val bmp = request.get()
    try {
        // Integer division; edge strips narrower than blockLen are not moved and keep the source
        // pixels. E.g. width 1000 with blockLen 64 gives 15 columns covering 960 pixels.
        val xLen = bmp.width / page.blockLen
        val yLen = bmp.height / page.blockLen
        val retBmp = bmp.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(retBmp)
        var i = 0
        repeat(xLen) { x ->
            repeat(yLen) { y ->
                val sx = x * page.blockLen
                val sy = y * page.blockLen
                val block = Bitmap.createBitmap(bmp, sx, sy, page.blockLen, page.blockLen)
                canvas.drawBitmap(block, page.shuffleMap!![i][0].toFloat(), page.shuffleMap!![i][1].toFloat(), null)
                i++
            }
        }
        manager.clear(request)
        it.onNext(retBmp)
    } catch(e: Exception) {
        it.onError(e)
    }
    // Runs even after onError; the emitter ignores events once terminated.
    it.onComplete()
}.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())!!
