package me.syrara.app.support

import android.webkit.CookieManager
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The API client against servers on loopback, pointed at by the host setting. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SupportTestApp::class)
class ApiRequestTest {
    private class Seen(val uri: URI, val headers: Headers)

    private val seen = LinkedBlockingQueue<Seen>()
    private val servers = mutableListOf<HttpServer>()

    private fun serve(body: String): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            seen.add(Seen(ex.requestURI, ex.requestHeaders))
            ex.responseHeaders.add("Set-Cookie", "sessionid=s1; Path=/")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
        servers += this
    }

    private fun pointAt(server: HttpServer) {
        SP_KEY.set(SP_KEY.SCHEME, "http://")
        SP_KEY.set(SP_KEY.HOST, "127.0.0.1:${server.address.port}")
    }

    private fun next() = seen.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no request came")

    @Before
    fun setUp() = pointAt(serve("""{"has_login": true, "account": {"display_name": "Reader"}}"""))

    @After
    fun tearDown() = servers.forEach { it.stop(0) }

    @Test
    fun requestsCarryTheAppIdsAsHeadersAndQueryAndReadSnakeCase() {
        val status = API.getStatus().blockingFirst()
        assertEquals(true, status.hasLogin)
        assertEquals("Reader", status.account?.displayName)

        val request = next()
        assertEquals("/mobileapp/android/v1/status", request.uri.path)
        val query = request.uri.query.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        assertEquals("android", query["app_id"])
        assertEquals("5.1.0", query["app_version"])
        assertTrue(query.getValue("app_timestamp").toLong() > 0)
        assertEquals("android", request.headers.getFirst("app_id"))
        assertEquals("SKM Android v5.1.0 Build 14001", request.headers.getFirst("User-Agent"))
    }

    @Test
    fun cookiesPassBetweenTheWebViewStoreAndTheApi() {
        val page = BASE_URL + "mobileapp/android/"
        CookieManager.getInstance().setCookie(page, "web=w1")
        API.getStatus().blockingFirst()
        assertEquals("web=w1", next().headers.getFirst("Cookie"))
        assertTrue(CookieManager.getInstance().getCookie(page).contains("sessionid=s1"))
    }

    @Test
    fun aChangedHostSettingMovesTheNextRequest() {
        API.getStatus().blockingFirst()
        val other = serve("""{"has_login": false}""")
        pointAt(other)
        assertEquals(false, API.getStatus().blockingFirst().hasLogin)
    }
}
