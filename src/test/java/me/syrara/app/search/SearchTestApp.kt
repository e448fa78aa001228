package me.syrara.app.search

import me.syrara.app.support.AbstractApp
import me.syrara.app.support.SP_KEY
import me.syrara.app.support.TABLE
import standin.ApiServer

/**
 * The search tests' Application: the host setting points at the stand-in API server on loopback
 * before the app starts, since its start asks for the search chips.
 */
class SearchTestApp : AbstractApp() {
    companion object {
        val server: ApiServer by lazy { ApiServer.start() }
    }

    override fun onCreate() {
        getSharedPreferences(TABLE.COMMON, MODE_PRIVATE).edit()
            .putString(SP_KEY.SCHEME, "http://").putString(SP_KEY.HOST, "127.0.0.1:${server.port()}").commit()
        super.onCreate()
    }
}
