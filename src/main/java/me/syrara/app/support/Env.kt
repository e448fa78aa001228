package me.syrara.app.support

/**
 * Fixed at compile time; code branching on flavor or the flags below only ever takes the WebView
 * path.
 */
val flavor = BuildFlavor.WEBVIEW

const val usingWebView = true

const val usingXWalkView = false

const val IS_DEBUG = BuildConfig.DEBUG

/**
 * The app's ids, sent with every API request (headers and query parameters) and every web page
 * the app loads.
 */
val OPTIONAL_HEADER: MutableMap<String, String> =
    mutableMapOf("app_id" to BuildConfig.APP_ID, "app_version" to BuildConfig.VERSION_NAME)

/**
 * Credentials for a site behind HTTP Basic auth; this build needs none (NEED_BASIC_AUTH is false).
 */
const val BASIC_AUTH_USERNAME = ""
const val BASIC_AUTH_PASSWORD = ""

/**
 * The site's sign-in and sign-up pages, on the service's host (BASE_URL), which pages link to.
 */
val URL_LOGIN_TWITTER get() = "${BASE_URL}mobileapp/android/login/twitter/"
val URL_LOGIN_GOOGLE get() = "${BASE_URL}mobileapp/android/login/google-oauth2/"
val URL_LOGIN_FACEBOOK get() = "${BASE_URL}mobileapp/android/login/facebook/"
val URL_LOGIN_MANGAZENKAN get() = "${BASE_URL}mobileapp/android/login/web/"
val URL_LOGIN_YAHOO get() = "${BASE_URL}mobileapp/android/login/yahoo/"
val URL_LOGIN_LINE get() = "${BASE_URL}mobileapp/android/login/line/"
val URL_SIGNUP get() = "${BASE_URL}mobileapp/android/signup/"
