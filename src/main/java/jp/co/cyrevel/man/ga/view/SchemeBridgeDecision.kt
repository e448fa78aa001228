/*
 * Handles web view navigations whose scheme is "syrara" as native bridge commands rather than page
 * loads. toDecision builds a Decision that, for such URLs, runs process and then cancels the
 * navigation. process picks a handler from the URL host, passes the URL path as cmd, and wraps the
 * URL in a UriParameter for query lookups. Handlers that need the fragment, its activity or its
 * web view reach them through nullable properties and skip their work when those are null.
 */
package jp.co.cyrevel.man.ga.view

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import io.repro.android.Repro
import io.repro.android.user.UserProfileGender
import io.reactivex.rxkotlin.subscribeBy

import jp.co.cyrevel.man.ga.lib.AccountMgr
import jp.co.cyrevel.man.ga.lib.DataTransferMgr

import me.syrara.app.ad.AdSettingManager
import me.syrara.app.support.errorlog
import me.syrara.app.support.unwrap
import me.syrara.app.support.weak

import net.jalnedor.appdriver.sdk.ADAService

class SchemeBridgeDecision(fragment: BaseWebViewFragment) {

    companion object {
        /**
         * One Gson instance shared by every bridge, used only to parse the profile payload.
         */
        private val gson = Gson()
    }

    /**
     * Nullable, so every use goes through ?. and handlers skip their work once it is null.
     */
    internal val fragment: BaseWebViewFragment? by weak(fragment)

    /**
     * Read fresh on each access, so it is null when the fragment is null or not attached to an
     * activity.
     */
    internal val activity
        get() = fragment?.activity

    fun toDecision(): Decision = Decision {
        when (url.scheme) {
            "syrara" -> {
                // Runs the action before cancelling, so the web view never navigates to a "syrara"
                // URL even when the host is unknown or parameters are missing.
                process(this)
                cancel(UriChain.Reason.SchemeSyrara)
            }
        }
    }

    private fun process(chain: UriChain) {
        val cmd = chain.url.path ?: return
        val host = chain.url.normalizeScheme().host ?: return
        // Unknown hosts return before a UriParameter is built, so they are ignored apart from the
        // cancel in toDecision; store_review and openAppSetting hand the whole URL to
        // SchemeProcessService as its data.
        val method: (chain: UriChain, cmd: String, uri: UriParameter) -> Unit = when (host) {
            "firebase_login" -> this::firebaseLogin
            "login" -> this::login
            "apd" -> this::appDriver
            "call" -> this::call
            "show_ad" -> this::showAd
            "hasAdUnit" -> this::hasAdUnit
            "profile" -> this::profile
            "transfer" -> this::transfer
            "store_review", "openAppSetting" -> { _, _, _ -> activity?.run { startService(android.content.Intent(this, jp.co.cyrevel.man.ga.SchemeProcessService::class.java).setData(chain.url)) } }
            else -> return
        }
        val uri = UriParameter(chain.url)
        method(chain, cmd, uri)
    }

    private fun firebaseLogin(chain: UriChain, cmd: String, uri: UriParameter) {
    }

    private fun showAd(chain: UriChain, cmd: String, uri: UriParameter) {
        // The sdk, type and ad parameters are all required; the fragment also receives the full
        // parameters.
        val sdk = uri.param("sdk") ?: return
        val type = uri.param("type") ?: return
        val ad = uri.param("ad") ?: return

        // The elvis operator keeps the lambda's result Unit when the fragment is null.
        unwrap(sdk, type, ad) { sdk, type, ad ->
            fragment?.showAd(sdk, type, ad, uri) ?: Unit
        }
    }

    private fun transfer(chain: UriChain, cmd: String, uri: UriParameter) {
        // Takes no parameters and only needs an attached activity.
        activity?.let { DataTransferMgr.transfer(it) }
    }

    private fun call(chain: UriChain, cmd: String, uri: UriParameter) {
        // A missing method parameter is logged instead of dispatched; the chain is cancelled with
        // BridgeCall in both cases.
        uri.param("method")?.let { method -> fragment?.calledFromJS(method, uri) } ?: run {
            errorlog("unknown url: ${uri.uri}")
        }
        chain.cancel(UriChain.Reason.BridgeCall)
    }

    private fun appDriver(chain: UriChain, cmd: String, uri: UriParameter) {
        // "u" is the user id and "k" the site key, while "r" and "i" are parsed to Int.
        val ctx = activity
        val userId = uri.param("u")
        // A non-numeric "r" or "i" skips the offer wall.
        val reward = uri.param("r")?.toIntOrNull()
        val id = uri.param("i")?.toIntOrNull()
        val siteKey = uri.param("k")
        unwrap(ctx, userId, reward, id, siteKey) { ctx, userId, reward, id, siteKey ->
            ADAService.setup(ctx, id, siteKey)
            ADAService.setIndividualParams(mapOf("platform" to "2"))
            ADAService.openOfferWall(ctx, reward, userId)
        }
    }

    private fun profile(chain: UriChain, cmd: String, uri: UriParameter) {
        val rawData = uri.param("data") ?: return
        // Malformed JSON is caught and treated the same as a missing data parameter.
        val data = try { gson.fromJson(rawData, ProfileData::class.java) } catch (e: JsonSyntaxException) { null } ?: return
        data.id?.let { Repro.setUserID(it) }
        // For example, gender "1" sets FEMALE, "2" sets MALE, and anything else, including a null
        // gender, sets OTHER.
        Repro.setUserGender(when(data.gender) {
            "1" -> UserProfileGender.FEMALE
            "2" -> UserProfileGender.MALE
            else -> UserProfileGender.OTHER
        })
        data.mail?.let { Repro.setUserEmailAddress(it) }
    }

    private fun hasAdUnit(chain: UriChain, cmd: String, uri: UriParameter) {
        val type = uri.param("type") ?: return
        val ad = uri.param("ad") ?: return

        // Needs an attached activity and the fragment's webView; without them nothing is hidden.
        unwrap(type, ad, activity, fragment?.webView) { type, ad, act, view ->
            // Hide the reward video unless the ad setting explicitly allows showing it
            if (type == "video_reward" && AdSettingManager.canShow(ad, act) != true) {
                view.loadUrl("javascript:__hideRewardVideo();")
            }
        }
    }

    private fun login(chain: UriChain, cmd: String, uri: UriParameter) {
        // Only "/email" is handled. Each response passes through LoginResultFunction, so the toast
        // and the session id update happen before the Boolean reaches AccountMgr.publish; errors
        // are only logged.
        when (cmd) {
            "/email" -> unwrap(fragment?.context, uri.param("username") , uri.param("password")) { ctx, username, password ->
                AccountMgr.login(username, password)
                        .map(LoginResultFunction(ctx))
                        .subscribeBy(onError = { errorlog(it) }, onNext = AccountMgr::publish)
            }
        }
    }

    /**
     * Gson fills these fields by name from the "data" JSON, and keys that are absent leave them
     * null.
     */
    private class ProfileData {
        var id: String? = null
        var gender: String? = null
        var mail: String? = null
    }
}
