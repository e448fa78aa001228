package jp.co.cyrevel.man.ga.lib

import android.os.Bundle
import android.view.Gravity
import android.view.View

import io.reactivex.Observable

import me.syrara.app.support.AbstractFragment
import me.syrara.app.support.FRAGMENT

import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The sign-in screen for one service (ARG_LOGIN_TYPE, a [LoginType] name), opened from the site's
 * sign-in links. Its sign-in flows (the LoginFragment* closures beside it) are joined here by the
 * login job; for now the screen opens and names the service.
 */
class LoginFragment : AbstractFragment() {

    val loginType: LoginType?
        get() = arguments?.getString(ARG_LOGIN_TYPE)?.let { name -> LoginType.values().firstOrNull { it.name == name } }

    override fun createContentView(): View? = UI {
        frameLayout {
            textView {
                text = loginType?.name ?: ""
                gravity = Gravity.CENTER
            }.lparams(wrapContent, wrapContent) { gravity = Gravity.CENTER }
        }
    }.view

    private var disposed = false

    override fun isDisposed() = disposed

    override fun dispose() {
        disposed = true
        disposeBag.dispose()
    }

    /** Google's token endpoint: the ID token and server auth code of a Google sign-in, form-posted. */
    interface GoogleApi {
        @FormUrlEncoded
        @POST("token")
        fun postIdToken(@Field("id_token") idToken: String, @Field("code") code: String): Observable<GoogleApiResponse>
    }

    class GoogleApiResponse {
        var accessToken: String? = null
    }

    companion object : AbstractFragment.Factory {
        private const val ARG_LOGIN_TYPE = "ARG_LOGIN_TYPE"

        override val TYPE: FRAGMENT = FRAGMENT.LOGIN

        /** Where Yahoo's hybrid sign-in sends its answer back to the app. */
        const val yahooRedirectUrl: String = "syrara://yahoo_login"

        override operator fun invoke(bundle: Bundle): LoginFragment = LoginFragment().apply {
            arguments = bundle
        }

        fun createBundle(type: LoginType) = Bundle().apply {
            putString("ARG_TYPE", TYPE)
            putString(ARG_LOGIN_TYPE, type.name)
        }
    }
}
