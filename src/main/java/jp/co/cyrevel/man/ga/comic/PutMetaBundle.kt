/*
 * Prepares a bundle by first copying in the bundle that ComicViewerFragment.createBundle builds
 * from the meta, then running an extra initializer.
 */
package jp.co.cyrevel.man.ga.comic

import android.os.Bundle

class PutMetaBundle(
        private val meta: ComicViewerMeta,
        private val init: (Bundle) -> Unit
) : Function1<Bundle, Unit> {
    override fun invoke(bundle: Bundle) {
        bundle.putAll(ComicViewerFragment.createBundle(meta))
        // Runs after putAll, so the initializer can overwrite any key taken from the meta.
        init(bundle)
    }
}
