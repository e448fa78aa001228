/*
 * Runs the startup sequence for the splash screen. It asks for write permission through the
 * activity, then loads the splash through LoadSplashFlatMap. Failures are passed to retryHandler,
 * which is given a network diagnosis action and a host selection screen. Each emitted value builds
 * the main view and downloads the splash image. A final error is logged and closes the activity.
 */
package jp.co.cyrevel.man.ga

import androidx.appcompat.app.AlertDialog
import com.afollestad.materialdialogs.MaterialDialog
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import jp.co.cyrevel.man.ga.view.CommonActivity
import me.syrara.app.support.HostSelectFragment
import me.syrara.app.support.ObjectAlreadyReleasedException
import me.syrara.app.support.SplashScreen
import me.syrara.app.support.errorlog
import me.syrara.app.support.retryHandler
import org.jetbrains.anko.AnkoContext

class StartChain(private val ctx: AnkoContext<*>,
                 private val ui: MainActivityUI) : (SplashScreenPlaceholder) -> Unit {
    /**
     * The source becomes an empty Observable when the activity is gone or the permission request
     * gives null; it completes at once, so nothing loads. retry() resubscribes after every error,
     * with no limit. The activity passed to retryHandler is read when invoke runs, so a missing
     * activity then throws ObjectAlreadyReleasedException.
     */
    override fun invoke(placeholder: SplashScreenPlaceholder) {
        (ui.activity?.let {
            // This builder explains why write permission is needed and is handed to
            // requestCurrentPermissions.
            AlertDialog.Builder(it)
                    .setTitle(R.string.write_permission_required_title)
                    .setMessage(R.string.write_permission_required_content)
                    .let { builder ->
                        it.requestCurrentPermissions(builder)
                    } ?: Observable.empty<Unit>()

        } ?: Observable.empty<Unit>())
            .retry()
            .flatMap(LoadSplashFlatMap(placeholder))
            .retryHandler(ui.activity
                          ?: throw ObjectAlreadyReleasedException(MainActivity::class),
                          R.string.net_diag,
                          StartNetDiagAndDismiss(placeholder),
                          UiErrorMapper,
                          object : (MaterialDialog) -> Unit {
                              // Dialog callback for retryHandler: it opens CommonActivity with the
                              // host selection bundle through the Anko context.
                              override fun invoke(dialog: MaterialDialog) {
                                  CommonActivity.start(ctx.ctx, HostSelectFragment.createBundle())
                              }
                          })
            .subscribeBy(onError = { errorlog(it); ui.activity?.finish() },
                         onNext = {
                             ui.activity?.let {
                                 // If the activity is already gone, the value is dropped.
                                 it.loadView()
                                 SplashScreen.downloadImage(it)
                             }
                         }
            )
    }
}
