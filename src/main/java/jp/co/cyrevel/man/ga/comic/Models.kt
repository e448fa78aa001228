/*
 * Reads comic viewer meta back from a bundle's ARG_ keys through unwrap, so the result may be
 * null.
 */
package jp.co.cyrevel.man.ga.comic

import android.os.Bundle
import me.syrara.app.support.unwrap

fun Bundle.toMeta(): ComicViewerMeta? {
    return unwrap(
            this.getString("ARG_TITLE_CODE"),
            this.getInt("ARG_VOLUME_ID"),
            this.getInt("ARG_STORY_NUM"),
            this.getInt("ARG_PAGE_NUM"),
            this.getBoolean("ARG_FREE"),
            ::ComicViewerMeta)
}
