package jp.co.cyrevel.man.ga.lib

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import jp.co.cyrevel.man.ga.APP
import jp.co.cyrevel.man.ga.MainActivity
import jp.co.cyrevel.man.ga.R
import jp.co.cyrevel.man.ga.view.CommonActivity
import android.os.Parcelable
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookSdk
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import standin.Accounts
import standin.ApiServer
import standin.StartApp

/** The login screen: each service's sign-in ends in the server login and the app restarted signed in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var api: ApiServer
    private lateinit var account: Accounts.Account

    @Before
    fun start() {
        api = ApiServer.start()
        account = deviceSession(api)
    }

    @After
    fun stop() = api.stop()

    private fun open(type: LoginType): CommonActivity =
        Robolectric.buildActivity(CommonActivity::class.java, CommonActivity.intent(APP, LoginFragment.createBundle(type))).setup().get()

    /** Signed in on the server and in the app, the app restarted at MainActivity, the login screen closed. */
    private fun assertSignedIn(screen: CommonActivity, displayName: String) {
        waitUntil("the login to end") { screen.isFinishing }
        assertTrue(account.member)
        assertEquals(displayName, account.displayName)
        assertEquals(true, AccountMgr.hasLogin)
        assertEquals(MainActivity::class.java.name, shadowOf(APP).nextStartedActivity.component?.className)
    }

    @Test
    fun mailSignInWithTheSitesFormRestartsTheAppSignedIn() {
        api.login().addEmailUser("reader@example.com", "secret")
        val screen = open(LoginType.MANGAZENKAN)
        fun signIn(password: String) {
            screen.findViewById<EditText>(R.id.login_email).setText("reader@example.com")
            screen.findViewById<EditText>(R.id.login_password).setText(password)
            screen.findViewById<Button>(R.id.login_button).performClick()
        }
        signIn("wrong")
        Thread.sleep(300); idle()
        assertFalse("signed in with a wrong password", account.member)
        assertFalse(screen.isFinishing)

        signIn("secret")
        assertSignedIn(screen, "reader@example.com")
        assertEquals("reader@example.com", account.mail)
    }

    @Test
    fun theSitesWebSignInPageHandsItsTokenToTheServerLogin() {
        api.login().addEmailUser("reader@example.com", "secret")
        val screen = open(LoginType.MANGAZENKAN)
        // the page's form post, as the WebView would send it, then its redirect to the app
        val page = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(api.baseUrl() + "mobileapp/android/login/web/")
            .post(okhttp3.FormBody.Builder().add("username", "reader@example.com").add("password", "secret").build()).build()).execute()
        val token = com.google.gson.JsonParser.parseString(page.body()!!.string()).asJsonObject["token"].asString
        val web = screen.findViewById<android.webkit.WebView>(R.id.login_web)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, LoginFragment.webRedirectUrl + "?token=" + token)
        assertSignedIn(screen, "mangazenkan user")
    }

    @Test
    fun twitterSignInPostsTheKitsTokenToTheServer() {
        assertSignedIn(open(LoginType.TWITTER), "twitter user")
    }

    @Test
    fun googleSignInTradesTheAccountsCodeAtGoogleThenSignsIn() {
        System.setProperty("jp.co.cyrevel.man.ga.googleApiUrl", api.baseUrl() + "mobileapp/android/google/oauth2/v4/")
        val screen = open(LoginType.GOOGLE)
        val request = StartApp.waitFor({ shadowOf(screen).nextStartedActivityForResult }, "the Google sign-in screen")
        assertEquals(57, request.requestCode)
        val signedIn = GoogleSignInAccount.zaa("""{"id":"1","tokenId":"id-token","email":"g@example.com",
            "serverAuthCode":"auth-code","expirationTime":4102444800,"obfuscatedIdentifier":"o1","grantedScopes":[]}""")
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", signedIn).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
        assertSignedIn(screen, "google-oauth2 user")
    }

    @Test
    fun facebookSignInTakesTheTokenOfTheSdksAnswer() {
        FacebookSdk.setExecutor { }  // the SDK's own background calls (app settings, profile) stay off the network
        val screen = open(LoginType.FACEBOOK)
        val request = shadowOf(screen).nextStartedActivityForResult
        val loginRequest = request.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")
        val token = AccessToken("EAA" + "x1".repeat(16), FacebookSdk.getApplicationId(), "42", listOf("public_profile", "email"),
            null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        val result = ReflectionHelpers.callStaticMethod<Parcelable>(Class.forName("com.facebook.login.LoginClient\$Result"), "createTokenResult",
            ClassParameter.from(loginRequest!!.javaClass, loginRequest), ClassParameter.from(AccessToken::class.java, token))
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
        assertSignedIn(screen, "facebook user")
    }

    @Test
    fun yahooSignInTakesTheRedirectsTokenThroughTheService() {
        val screen = open(LoginType.YAHOO)
        val answer = shadowOf(screen).nextStartedActivity
        assertTrue(answer.dataString!!.startsWith(LoginFragment.yahooRedirectUrl))
        val service = Robolectric.buildService(LoginFragment.YahooLoginService::class.java, answer).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onHandleIntent", ClassParameter.from(Intent::class.java, answer))
        assertSignedIn(screen, "yahoo user")
    }

    @Test
    fun lineSignInTakesOnlyTheAnswerToItsRequest19() {
        val screen = open(LoginType.LINE)
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(19, request.requestCode)
        // another screen's answer is not LINE's
        ReflectionHelpers.callInstanceMethod<Unit>(screen, "onActivityResult", ClassParameter.from(Int::class.java, 7),
            ClassParameter.from(Int::class.java, Activity.RESULT_OK), ClassParameter.from(Intent::class.java, Intent().putExtra("access_token", "x")))
        idle()
        // the stand-in's answer to request 19 goes through
        val answer = Robolectric.buildActivity(com.linecorp.linesdk.auth.LineAuthenticationActivity::class.java, request.intent).create().get()
        shadowOf(screen).receiveResult(request.intent, shadowOf(answer).resultCode, shadowOf(answer).resultIntent)
        assertSignedIn(screen, "line user")
    }

    @Test
    fun aCancelledSignInShowsTheErrorAndClosesTheScreenSignedOut() {
        val screen = open(LoginType.LINE)
        val request = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as com.afollestad.materialdialogs.MaterialDialog
        dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick()
        idle()
        assertTrue(screen.isFinishing)
        assertFalse(account.member)
        assertEquals(false, AccountMgr.hasLogin)
    }
}
