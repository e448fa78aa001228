package me.syrara.app.support

/** The support layer's Application for its tests (the app's own one starts the whole app). */
class SupportTestApp : AbstractApp() {
    override fun onCreate() {
        // The start-up request (RemoteConfig.sync) stays on loopback: a port nothing listens on.
        // Tests that need answers point the host setting at their server.
        getSharedPreferences(TABLE.COMMON, MODE_PRIVATE).edit()
            .putString(SP_KEY.SCHEME, "http://").putString(SP_KEY.HOST, "127.0.0.1:9").commit()
        super.onCreate()
    }
}
