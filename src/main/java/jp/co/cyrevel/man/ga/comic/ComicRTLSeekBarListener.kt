/*
 * Moves the pager when the user drags the seek bar, in reverse: with max 10, progress 3 selects
 * page 7. Changes made by code are ignored, and so is any drag when the controller or page manager
 * is missing.
 */
package jp.co.cyrevel.man.ga.comic

import org.jetbrains.anko.sdk27.coroutines.__SeekBar_OnSeekBarChangeListener

class ComicRTLSeekBarListener(
    private val ui: ComicRTLViewController.BaseUI
) : (__SeekBar_OnSeekBarChangeListener) -> Unit {

    override fun invoke(plugin: __SeekBar_OnSeekBarChangeListener) {
        plugin.onProgressChanged { _, progress, fromUserEdit ->
            if (fromUserEdit) {
                // The seek bar position runs opposite to the page index.
                ui.ctrl?.pageMgr?.max?.let { max ->
                    ui.viewPager.currentItem = max - progress
                }
            }
        }
    }
}
