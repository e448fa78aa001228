/*
 * Gathers integer request codes under REQUEST, with each of the values 16 to 19 distinct.
 */
package me.syrara.app.support

/**
 * このプロジェクト内でやり取りされるリクエストコード・レスポンスコードを定義。
 */
object CODE {

    object REQUEST {
        /**ファイル選択画面のリクエストコード。*/
        const val SELECT_FILE = 17
        const val PERMISSION = 18
        const val LINE_LOGIN = 19

        const val LAST_PAGE = 16
    }

    object RESULT
}
