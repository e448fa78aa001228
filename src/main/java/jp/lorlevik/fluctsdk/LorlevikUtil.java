package jp.lorlevik.fluctsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

/**
 * Checks the SDK makes before it loads an ad.
 */
final class LorlevikUtil {
    /** The app's default media id, as application meta-data in its manifest. */
    static final String META_MEDIA_ID = "jp.lorlevik.fluctsdk.MediaId";

    private LorlevikUtil() {
    }

    @SuppressWarnings("deprecation")
    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The media id named by the manifest's application meta-data, or null when it names none.
     */
    static String getDefaultMediaId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString(META_MEDIA_ID);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The banner's WebView work needs Jelly Bean or later. */
    static boolean isUnsupportedSdkVersion() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    }
}
