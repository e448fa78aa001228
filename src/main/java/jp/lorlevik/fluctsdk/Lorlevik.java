package jp.lorlevik.fluctsdk;

/**
 * The SDK as a whole: its version, which the mediation adapters hand on to the ad networks.
 */
public final class Lorlevik {
    private static final String VERSION = "1.0.0";

    private Lorlevik() {
    }

    public static String getVersion() {
        return VERSION;
    }
}
