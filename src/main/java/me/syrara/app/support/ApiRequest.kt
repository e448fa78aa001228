/*
 * Sets up the shared HTTP stack: one OkHttp client with device-info and logging interceptors, a
 * 30-second connect timeout and a cookie jar that delegates to every registered SKMCookieJar. The
 * built-in jar reads and writes the WebView's CookieManager. Retrofit and the AndroidApi proxy are
 * cached, and both are rebuilt whenever BASE_URL, which is read from settings on each access,
 * points somewhere new.
 */
package me.syrara.app.support

import android.webkit.CookieManager

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Applies to connect only; read and write timeouts keep OkHttp's defaults.
 */
const val HTTP_TIME_OUT = 30L

const val v1 = "mobileapp/android/v1"

const val v2 = "mobileapp/android/v2"

/**
 * BASIC logs request and response lines through trace, with no headers or bodies.
 */
val logging = HttpLoggingInterceptor { trace(it) }.apply { level = HttpLoggingInterceptor.Level.BASIC }

private val jar: SKMCookieJar = object : SKMCookieJar {

    override val type: SKMCookieJar.Type = SKMCookieJar.Type.WebView

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // CookieManager is queried by host alone, so the scheme and path of url play no part.
        val cookie = CookieManager.getInstance().getCookie(url.host())
        // A header such as "a=1; b=2" is split into its parts and each is parsed against url;
        // parts that fail to parse are dropped.
        return if (cookie.isNullOrBlank()) ArrayList()
        else cookie?.split(";")?.map { Cookie.parse(url, "$it;") }?.filterNotNull()?.toMutableList()?.logTrace() ?: ArrayList()
    }

    override fun saveFromResponse(url: HttpUrl?, cookies: List<Cookie>?) {
        // Only responses from the current BASE_URL host are stored; cookies from any other host
        // are ignored.
        if (url?.host() != HttpUrl.get(BASE_URL).host()) return
        else with(CookieManager.getInstance()) {
            // Flushing after each cookie writes it to persistent storage at once.
            cookies?.forEach { setCookie(it.domain(), it.toString()); flush() }
        }
    }
}

/**
 * Starts with the WebView jar only; other jars may be added at runtime.
 */
val cookieJars = mutableListOf(jar)

private val cookieJar = object : okhttp3.CookieJar {

    // Prefers the XWalk jar; otherwise merges the cookies of all registered jars.
    override fun loadForRequest(url: HttpUrl)
            : List<Cookie> = cookieJars.firstOrNull { it.type == SKMCookieJar.Type.XWalk }?.loadForRequest(url)
            ?: mutableListOf<Cookie>().apply { cookieJars.forEach { this.addAll(it.loadForRequest(url)) } }

    // Every registered jar receives each response and applies its own host filter.
    override fun saveFromResponse(url: HttpUrl?, cookies: MutableList<Cookie>?) {
        cookieJars.forEach { it.saveFromResponse(url, cookies) }
    }
}

/**
 * DeviceInfoInterceptor runs before logging on each request.
 */
private val client = OkHttpClient.Builder()
        .addInterceptor(DeviceInfoInterceptor)
        .addInterceptor(logging)
        .connectTimeout(HTTP_TIME_OUT, TimeUnit.SECONDS)
        .cookieJar(cookieJar)
        .build()

/**
 * Used for Retrofit bodies: fooBar maps to foo_bar, and dates carry no zone or fraction.
 */
private val gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        .create()

/**
 * Default settings, so field names and date handling differ from the Retrofit gson.
 */
val GSON: Gson = GsonBuilder().create()

/**
 * The service's base URL: the host setting (SP_KEY.SCHEME and SP_KEY.HOST, e.g. "http://" and
 * "127.0.0.1:8080"), else the build's MAIN_SCHEME and MAIN_HOST. Read again on each use.
 */
val BASE_URL: String
    get() = (SP_KEY.get(SP_KEY.SCHEME, "").takeUnless { it.isNullOrBlank() } ?: BuildConfig.MAIN_SCHEME) +
            (SP_KEY.get(SP_KEY.HOST, "").takeUnless { it.isNullOrBlank() } ?: BuildConfig.MAIN_HOST) + "/"

private var http: Retrofit? = null

/**
 * Built for the current BASE_URL, and again when the host setting changes.
 */
val HTTP: Retrofit
    get() = HttpUrl.get(BASE_URL).let { url -> http?.takeIf { it.baseUrl() == url } ?: Retrofit.Builder()
        .baseUrl(url)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .also { http = it } }

/**
 * The proxy is kept with the Retrofit it came from; the identity check forces a new proxy after
 * HTTP is rebuilt.
 */
private var api: Pair<Retrofit, AndroidApi>? = null

/**
 * The API of the current HTTP.
 */
val API: AndroidApi
    get() = HTTP.let { h -> api?.takeIf { it.first === h }?.second ?: h.create(AndroidApi::class.java).also { api = h to it } }

fun <T> enqueue(o: Observable<T>) = o.enqueue()
