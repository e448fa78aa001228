/*
 * Shows a loaded bitmap in the given subsampling image view. A null bitmap is ignored, so the view
 * keeps its current image.
 */
package jp.co.cyrevel.man.ga.comic

import android.graphics.Bitmap
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

class ShowPageBitmap(
    private val view: SubsamplingScaleImageView
) : (Bitmap?) -> Unit {

    override fun invoke(bitmap: Bitmap?) {
        bitmap?.let { view.setImage(ImageSource.bitmap(it)) }
    }
}
