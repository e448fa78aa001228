package jp.co.cyrevel.man.ga.lib

import android.app.IntentService
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.linecorp.linesdk.auth.LineLoginApi
import com.twitter.sdk.android.core.identity.TwitterLoginButton

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject

import java.util.UUID

import jp.co.cyrevel.man.ga.APP
import jp.co.cyrevel.man.ga.R
import jp.co.cyrevel.man.ga.view.CommonActivity
import jp.co.yahoo.yconnect.YConnectHybrid

import me.syrara.app.support.API
import me.syrara.app.support.AbstractFragment
import me.syrara.app.support.ActivityResult
import me.syrara.app.support.FRAGMENT
import me.syrara.app.support.SP_KEY
import me.syrara.app.support.URL_LOGIN_MANGAZENKAN
import me.syrara.app.support.disposedBy
import me.syrara.app.support.enqueue
import me.syrara.app.support.errorHandler
import me.syrara.app.support.errorlog
import me.syrara.app.support.sp

import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The sign-in screen for one service (ARG_LOGIN_TYPE, a [LoginType] name), opened from the site's
 * sign-in links. A service's SDK signs in as the screen opens (the sign-in classes beside
 * it); MANGAZENKAN, the site's own sign-in, shows an e-mail form and the site's web sign-in page.
 * The service's token goes to the server (API.postLoginV2), then the status check publishes the
 * login, which restarts the app signed in, and the screen closes; an error is shown, then closes it.
 */
class LoginFragment : AbstractFragment() {

    val loginType: LoginType?
        get() = arguments?.getString(ARG_LOGIN_TYPE)?.let { name -> LoginType.values().firstOrNull { it.name == name } }

    private var callbackManager: CallbackManager? = null

    override fun createContentView(): View? = UI {
        frameLayout {
            if (loginType == LoginType.MANGAZENKAN) {
                addView(mailForm())
            } else {
                textView {
                    text = loginType?.name ?: ""
                    gravity = Gravity.CENTER
                }.lparams(wrapContent, wrapContent) { gravity = Gravity.CENTER }
            }
        }
    }.view

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) return
        val activity = activity as? CommonActivity ?: return
        when (loginType) {
            LoginType.TWITTER -> signIn(Observable.create(TwitterSignIn(TwitterLoginButton(activity))))
            LoginType.FACEBOOK -> signIn(Observable.create<AuthData> { observer ->
                if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(APP)
                val manager = CreateFacebookCallbackManager().also { callbackManager = it }
                LoginManager.getInstance().registerCallback(manager, FacebookSignInCallback(observer))
                LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile", "email"))
            })
            LoginType.GOOGLE -> signIn(google(activity))
            LoginType.LINE -> signIn(activity.activityResultObservable
                    .filter(IsLineSignInResult)
                    .take(1)
                    .map { AuthData("line", LineLoginApi.getAccessToken(it.data), null) }
                    .doOnSubscribe { activity.startActivityForResult(LineLoginApi.getLoginIntent(activity, getString(R.string.line_channel_id)), 19) })
            LoginType.YAHOO -> signIn(yahooAnswers
                    .take(1)
                    .map { AuthData("yahoo", it.getOrThrow(), null) }
                    .doOnSubscribe {
                        yahooState = UUID.randomUUID().toString()
                        YConnectHybrid.getInstance().apply {
                            init(getString(R.string.yahoo_client_id), yahooRedirectUrl, yahooState)
                        }.requestAuthorization(activity)
                    })
            else -> Unit
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    /** Google: signed out first (so an account is chosen), the sign-in activity (57), then Google's token endpoint. */
    private fun google(activity: CommonActivity): Observable<AuthData> {
        val id = getString(R.string.google_server_client_id)
        val client = GoogleSignIn.getClient(activity, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(id).requestServerAuthCode(id).requestEmail().build())
        return Observable.create(AfterGoogleSignOut(client.signOut(), client))
                .take(1)
                .flatMap(StartGoogleSignIn(activity))
                .filter(IsGoogleSignInResult)
                .take(1)
                .map<com.google.android.gms.auth.api.signin.GoogleSignInAccount> { GoogleSignInAccountOf.apply(it) }
                .map(GoogleAuthResultOf)
                .flatMap(PostGoogleIdToken)
                .map(GoogleAuthData)
    }

    /** The site's own sign-in: an e-mail form, and below it the site's web sign-in page. */
    private fun mailForm(): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        val mail = EditText(context).apply {
            id = R.id.login_email
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val password = EditText(context).apply {
            id = R.id.login_password
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        addView(mail)
        addView(password)
        addView(Button(context).apply {
            id = R.id.login_button
            setText(R.string.login)
            setOnClickListener {
                signIn(EmailSignIn(this@LoginFragment)(mail.text.toString(), password.text.toString()))
            }
        })
        addView(WebView(context).apply {
            id = R.id.login_web
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    if (url?.startsWith(webRedirectUrl) != true) return false
                    val token = android.net.Uri.parse(url).getQueryParameter("token") ?: return true
                    signIn(Observable.just(token).map(WebTokenAuthData))
                    return true
                }
            }
            loadUrl(URL_LOGIN_MANGAZENKAN)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /**
     * The service's token to the server; on success the status check publishes the login (the
     * app restarts signed in) and the screen closes. The e-mail closure publishes by itself and
     * gives no token.
     */
    private fun signIn(auth: Observable<AuthData>) {
        auth.flatMap { API.postLoginV2(it.backend, it.token ?: "", it.secret ?: "").enqueue() }
                .flatMap {
                    if (it.success == true) AccountMgr.checkStatus()
                    else Observable.error(it.message?.let { m -> AuthException(m) } ?: AuthException())
                }
                .subscribeBy(
                        onError = { e ->
                            context?.errorHandler(e)?.onPositive { _, _ -> activity?.finish() }?.show() ?: errorlog(e)
                        },
                        onComplete = { if (AccountMgr.hasLogin == true) activity?.finish() })
                .disposedBy(disposeBag)
    }

    override fun isDisposed() = disposeBag.isDisposed

    override fun dispose() {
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

    /** Takes Yahoo's answer (the redirect URI, yahooRedirectUrl) to the waiting sign-in. */
    class YahooLoginService : IntentService("YahooLoginService") {
        override fun onHandleIntent(intent: Intent?) {
            val uri = intent?.data ?: return
            yahooAnswers.onNext(runCatching {
                YahooAccessToken(YConnectHybrid.getInstance())(yahooState ?: "", uri)
            })
        }
    }

    companion object : AbstractFragment.Factory {
        private const val ARG_LOGIN_TYPE = "ARG_LOGIN_TYPE"

        override val TYPE: FRAGMENT = FRAGMENT.LOGIN

        /** Where Yahoo's hybrid sign-in sends its answer back to the app. */
        const val yahooRedirectUrl: String = "syrara://yahoo_login"

        /** Where the site's web sign-in page sends the signed-in token (query parameter token). */
        const val webRedirectUrl: String = "syrara://login/web"

        /** Google's token endpoint; the system property jp.co.cyrevel.man.ga.googleApiUrl points it elsewhere (tests: loopback). */
        val googleApiUrl: String
            get() = System.getProperty("jp.co.cyrevel.man.ga.googleApiUrl") ?: "https://www.googleapis.com/oauth2/v4/"

        /** The state of the last Yahoo sign-in request, checked against the answer. */
        private var yahooState: String? by sp(SP_KEY.YAHOO_OAUTH_STATE, "")

        /** Access tokens of the Yahoo answers, as YahooLoginService reads them. */
        private val yahooAnswers = PublishSubject.create<Result<String>>()

        override operator fun invoke(bundle: Bundle): LoginFragment = LoginFragment().apply {
            arguments = bundle
        }

        fun createBundle(type: LoginType) = Bundle().apply {
            putString("ARG_TYPE", TYPE)
            putString(ARG_LOGIN_TYPE, type.name)
        }
    }
}
