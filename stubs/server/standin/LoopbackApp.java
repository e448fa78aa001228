/*
 * The app (SKMApp) as the tests and the start command run it: before it starts, its host setting
 * points at the stand-in API server on loopback, so that nothing it asks for at start (the search
 * chips, the ad settings...) leaves this machine; the network diagnosis host is this machine too.
 * The device is a phone without a SIM card (empty operator names). Named in
 * src/test/resources/robolectric.properties.
 */
package standin;

import android.telephony.TelephonyManager;

import jp.co.cyrevel.man.ga.SKMApp;
import me.syrara.app.support.SP_KEY;
import me.syrara.app.support.TABLE;

import org.robolectric.Shadows;

public class LoopbackApp extends SKMApp {
    private static ApiServer server;

    /** The stand-in API server the app starts against (one for the test JVM). */
    public static synchronized ApiServer server() {
        if (server == null) {
            try {
                server = ApiServer.start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException("stand-in API server", e);
            }
        }
        return server;
    }

    @Override
    public void onCreate() {
        getSharedPreferences(TABLE.COMMON, MODE_PRIVATE).edit()
                .putString(SP_KEY.SCHEME, "http://")
                .putString(SP_KEY.HOST, "127.0.0.1:" + server().port())
                .putString(SP_KEY.DIAG_HOST, "127.0.0.1")
                .commit();
        // the telephony values of a phone without a SIM card (Robolectric's default names are null)
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        Shadows.shadowOf(telephony).setNetworkOperatorName("");
        Shadows.shadowOf(telephony).setSimOperatorName("");
        super.onCreate();
    }
}
