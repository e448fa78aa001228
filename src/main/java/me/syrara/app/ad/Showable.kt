/*
 * Contract for an ad that can be shown and can report its dismissal.
 */
package me.syrara.app.ad

/**
 * 広告を表示するためのI/F
 */
interface Showable {
    /**
     * 広告が非表示になった後に呼び出されるcbを登録する
     */
    fun afterDismissed(cb: () -> Unit)

    fun show()
}
