/*
 * Keeps login, premium, session and CSRF values in preference-backed properties and reacts when
 * the login state changes. checkStatus fetches the server status, stores the premium flag, passes
 * the login flag through publish, and sends user data to Repro, Sentry and the web view host list.
 * publish emits on loginResult only when the stored value differs, and the init subscription
 * answers each emission by restarting MainActivity. syncSession runs checkStatus when a different
 * session id arrives, and logout clears cookies before returning to the splash screen.
 */
package jp.co.cyrevel.man.ga.lib

import android.content.Intent
import android.webkit.CookieManager
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import io.repro.android.Repro
import io.sentry.Sentry
import io.sentry.event.UserBuilder
import jp.co.cyrevel.man.ga.APP
import jp.co.cyrevel.man.ga.MainActivity
import jp.co.cyrevel.man.ga.SplashScreenActivity
import jp.co.cyrevel.man.ga.view.BaseWebViewClient
import me.syrara.app.support.API
import me.syrara.app.support.LoginResponse
import me.syrara.app.support.StatusResponse
import me.syrara.app.support.enqueue
import me.syrara.app.support.errorlog
import me.syrara.app.support.neverDispose
import me.syrara.app.support.neverThrow
import me.syrara.app.support.sp
import me.syrara.app.support.trace

/**
 * As an Observer<Boolean>, its onNext forwards to publish, so any Boolean login stream can be
 * subscribed to it directly.
 */
object AccountMgr : Observer<Boolean> {
    var hasLogin: Boolean? by sp("KEY_HAS_LOGIN", false)
    /**
     * Declared as Observable but created as a PublishSubject so publish can cast it and emit;
     * subscribers only receive values emitted after they subscribe.
     */
    val loginResult: Observable<Boolean> = PublishSubject.create<Boolean>()
    var sessionId: String? by sp("KEY_SESSION", "")
    var csrfToken: String? by sp("KEY_CSRFTOKEN", "")

    var isPremium: Boolean? by sp("KEY_IS_PREMIUM", false)
        private set

    init {
        // Subscribed once when the object is first used, so each later change passed through
        // publish reaches loginStatusChanged.
        loginResult.neverThrow().subscribeBy(onNext = ::loginStatusChanged).neverDispose()
    }

    /**
     * login状態とsessionの変化を確認するためにstatusを取得する
     */
    fun checkStatus(): Observable<StatusResponse> {
        // A failed request is resubscribed up to 10 times before the error reaches the caller;
        // each successful response also updates stored state and analytics before being passed on
        // unchanged.
        return API.getStatus()
                .enqueue()
                .retry(10)
                .map { it ->
                    // store member premium
                    isPremium = it.account?.premium ?: false

                    // store member status and publish
                    publish(it.hasLogin ?: false)

                    // for repro
                    it.uid?.let {
                        Repro.setUserID(it)
                    }
                    it.account?.mail?.let {
                        Repro.setUserEmailAddress(it)
                    }

                    // for sentry
                    val context = Sentry.getContext()
                    val user = UserBuilder().apply {
                        it.uid?.let { setId(it) }
                        it.account?.mail?.let { setEmail(it) }
                        it.account?.displayName?.let { setUsername(it) }
                    }.build()
                    context.user = user

                    // The login profile value is true only when uid is present and not "0", so it
                    // can differ from the server's hasLogin flag; for example, uid "0" gives
                    // "false".
                    Repro.setStringUserProfile("プレミアム会員", isPremium.toString())
                    Repro.setStringUserProfile(
                            "ログイン状態",
                            ((it.uid != null && it.uid != "0").toString()))

                    // load whitelist host into webclient
                    it.whitelist?.host?.let {
                        BaseWebViewClient.whiteHostList = it
                    }

                    // raise to caller
                    return@map it
                }
    }

    /**
     * e-mail login (syrara://login/email): the server's answer, on the main thread.
     */
    fun login(username: String, password: String): Observable<LoginResponse> =
            API.postEmailLogin(username, password).enqueue()

    /**
     * update status to able to notify status-changed to other fragment/Activity
     */
    fun publish(status: Boolean) {
        // Equal values emit nothing, so MainActivity restarts only on a real change; the subject
        // is notified before hasLogin is written, so a subscriber reading hasLogin synchronously
        // still sees the old value.
        if (hasLogin != status) {
            (loginResult as? PublishSubject)?.onNext(status)
            hasLogin = status
        }
    }

    /**
     * will check session status is changed or not.
     * if changed, the status is checked again.
     */
    fun syncSession(sessionId: String) {
        trace("self == new: ${this.sessionId == sessionId}")
        // The new id is stored before the status request, and a failed request is only logged.
        if (this.sessionId != sessionId) {
            this.sessionId = sessionId
            checkStatus().subscribeBy(onError = ::errorlog)
        }
    }

    /**
     * call if login status is changed. for auto-behavior-action.
     */
    private fun loginStatusChanged(loginStatus: Boolean) {
        // you can collect if-else to here, if you want other-action.
        trace("loginStatusChanged(hasLogin: $loginStatus)")
        // These flags clear the existing task, so MainActivity starts as the only screen after a
        // login change.
        APP.startActivity(Intent(APP, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
    }

    /**
     * The splash screen is started in the cookie-removal callback, so it opens only after removal
     * finishes; the returned Disposable lets the caller cancel the request.
     */
    fun logout(): Disposable = API.getLogout().enqueue()
            .subscribeBy(onError = ::errorlog, onNext = {
                CookieManager.getInstance().removeAllCookies {
                    APP.startActivity(Intent(APP, SplashScreenActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    })
                }
            })

    //region implement of Observer
    override fun onComplete() {
    }

    /**
     * The Disposable is ignored, so this object cannot cancel an upstream it is subscribed to.
     */
    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(t: Boolean) {
        publish(t)
    }

    override fun onError(e: Throwable) {
        errorlog(e)
    }
    //endregion
}
