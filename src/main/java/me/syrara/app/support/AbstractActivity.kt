package me.syrara.app.support

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Base of the app's activities: a DisposeBag emptied on destroy, and the activity and permission
 * results as streams.
 */
open class AbstractActivity : AppCompatActivity() {

    val disposeBag by lazy { DisposeBag(this) }

    private val activityResultSubject = PublishSubject.create<ActivityResult>()
    val activityResultObservable: Observable<ActivityResult> get() = activityResultSubject

    private val permissionResultSubject = PublishSubject.create<PermissionRequestResult>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        activityResultSubject.onNext(ActivityResult(requestCode, resultCode, data))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionResultSubject.onNext(PermissionRequestResult(requestCode, permissions, grantResults))
    }

    /**
     * Asks for the permissions of the manifest not granted yet, and emits once all are granted.
     * When one is refused, shows [rationale] and fails as it is closed, so a retry asks again.
     */
    fun requestCurrentPermissions(rationale: AlertDialog.Builder): Observable<Unit> = Observable.defer {
        val missing = (packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions ?: emptyArray())
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return@defer Observable.just(Unit)
        permissionResultSubject
            .filter { it.requestCode == CODE.REQUEST.PERMISSION }
            .take(1)
            .doOnSubscribe { ActivityCompat.requestPermissions(this, missing.toTypedArray(), CODE.REQUEST.PERMISSION) }
            .flatMap { result ->
                if (result.grantResults.isNotEmpty() &&
                    result.grantResults.all { it == PackageManager.PERMISSION_GRANTED }) Observable.just(Unit)
                else Observable.create<Unit> { emitter ->
                    rationale.setCancelable(false)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            emitter.onError(LogicInterrupt())
                        }.show()
                }
            }
    }

    /**
     * Starts the app again from its launcher activity, on a new task.
     */
    fun triggerRebirth() {
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        finish()
    }

    companion object {
        /**
         * Opens the fragment of [type] in the common activity, with [bundle] (and [init] applied
         * to it) as its arguments; from [context], else from the top activity.
         */
        fun start(context: Context?, type: FRAGMENT, bundle: Bundle = Bundle(), init: (Bundle.() -> Unit)? = null) {
            bundle.putString("ARG_TYPE", type.type)
            init?.invoke(bundle)
            val ctx = context ?: topActivity ?: throw LogicImperfection("no context found")
            ctx.startActivity(CommonViewIntent(bundle))
        }
    }
}
