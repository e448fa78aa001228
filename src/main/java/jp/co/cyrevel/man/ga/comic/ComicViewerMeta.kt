/*
 * Holds a comic viewer position (title code, volume, story, page and free flag), with numbers
 * defaulting to 1 and free to true.
 */
package jp.co.cyrevel.man.ga.comic

import android.os.Bundle

data class ComicViewerMeta(
        val titleCode: String,
        val volumeId: Int = 1,
        val storyNum: Int = 1,
        val pageNum: Int = 1,
        val free: Boolean = true
){
    /**
     * Each field goes under a fixed string key, so whoever reads the Bundle must use these same
     * names.
     */
    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("ARG_TITLE_CODE", titleCode)
        bundle.putInt("ARG_VOLUME_ID", volumeId)
        bundle.putInt("ARG_STORY_NUM", storyNum)
        bundle.putInt("ARG_PAGE_NUM", pageNum)
        bundle.putBoolean("ARG_FREE", free)
        return bundle
    }
}
