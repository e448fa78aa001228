package jp.co.cyrevel.man.ga

import android.app.IntentService
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import io.repro.android.Repro

import me.syrara.app.support.sp

class SchemeProcessService : IntentService("SchemeProcessService") {
    /**
     * Persisted under KEY_STORE_REVIEW; the default applies until a store_review link sets it to
     * the completed value.
     */
    private var reviewStatus: String? by sp("KEY_STORE_REVIEW", "未レビュー")
    override fun onHandleIntent(intent: Intent?) {
        val scheme = intent?.data?.scheme
        // Only the "syrara" scheme is handled; anything else, including a missing intent or data,
        // is ignored.
        if (scheme != "syrara") return

        when (intent?.data?.host) {
            "store_review" -> {
                val intentToStoreReview = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                Repro.track("ストアレビュー")
                Repro.setStringUserProfile("ストアレビュー状態", "レビュー完了")
                reviewStatus = "レビュー完了"
                startActivity(intentToStoreReview)
            }
            "openAppSetting" -> {
                val intentToOsSetting = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", packageName, null)
                    // a service starts activities in a new task
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intentToOsSetting)
            }
        }
    }
}
