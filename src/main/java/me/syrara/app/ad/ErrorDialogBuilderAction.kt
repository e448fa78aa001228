/*
 * Shows a dialog from the given builder, titled "no ads" when the code is NO_ADS and "ad cannot
 * play" for any other code, including null.
 */
package me.syrara.app.ad

import com.afollestad.materialdialogs.MaterialDialog

import jp.lorlevik.fluctsdk.LorlevikErrorCode

/**
 * ダイアログ生成時に動画再生失敗の旨を追加
 */
internal class ErrorDialogBuilderAction(private val code: LorlevikErrorCode?) :
        (MaterialDialog.Builder) -> Unit {

    override fun invoke(builder: MaterialDialog.Builder) {
        val msg = when (code) {
            LorlevikErrorCode.NO_ADS -> { R.string.no_ads }
            else -> { R.string.ad_cannot_play }
        }
        builder.title(msg)
        builder.show()
    }

}
