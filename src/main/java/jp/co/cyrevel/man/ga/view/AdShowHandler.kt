/*
 * Runs the reward-video flow for the "lorlevik"/"video_reward" pair, choosing a branch by ad name.
 * Each branch shows a wait dialog on the decision's activity and sends the dialog's callback
 * argument to a wait action, which is built from the activity, this handler and the ad. The
 * "ticket0" branch first reads five query values from the parameter. Each branch also sends a
 * Repro tracking event.
 */
package jp.co.cyrevel.man.ga.view

import io.repro.android.Repro
import me.syrara.app.support.createWaitDialog
import me.syrara.app.support.unwrap

/**
 * Invoked with sdk, type and ad names; only the lorlevik video_reward pair is handled, anything else
 * is ignored.
 */
class AdShowHandler(internal val decision: SchemeBridgeDecision,
                    private val parameter: UriParameter
) : (String, String, String) -> Unit {
    override fun invoke(sdk: String, type: String, ad: String) {
        if (sdk == "lorlevik" && type == "video_reward") {
            // Without an activity nothing is shown or tracked, so a detached decision silently
            // drops the request.
            val activity = decision.activity ?: return
            when(ad){//広告ごとに処理を分岐
                "login_bonus" -> {
                    //広告のロード待ちダイアログを表示
                    activity.createWaitDialog {
                        // The helper returns a function, which is applied at once to the dialog's
                        // argument.
                        loginBonusWaitAction(
                            activity,
                            this@AdShowHandler,
                            ad
                        )(it)
                    }
                    //Repro
                    Repro.track("【タップ】動画リワード_チケット画面")

                }
                //チケットからの起動
                "ticket0" -> {
                    // パラメータが全て揃っている場合のみ実行
                    unwrap(
                        parameter.param("title_code"),
                        parameter.param("volume")?.toIntOrNull(),
                        parameter.param("story")?.toIntOrNull(),
                        parameter.param("page")?.toIntOrNull(),
                        parameter.param("free")?.toBoolean()
                    ) { titleCode, volume, story, page, free ->
                        //広告のロード待ちダイアログを表示
                        activity.createWaitDialog {
                            // Numeric values go through toIntOrNull, so "abc" becomes null, while
                            // free is true only for "true" in any case and false otherwise.
                            ticketWaitAction(
                                activity, this@AdShowHandler, ad,
                                titleCode, volume, story, page, free
                            )(it)
                        }
                        //Repro
                        Repro.track("【タップ】動画リワード_チケット消費【画面】")
                    }
                }
                //該当なし
                else -> {}
            }
        }
    }
}
