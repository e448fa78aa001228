package jp.lorlevik.fluctsdk;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches a media id's banner from the ad source into the {@link AdManager} cache. The ad
 * source's address is the app's string resource lorlevik_ad_source, unless the system property
 * jp.lorlevik.fluctsdk.adSource names another (a stand-in's own port in tests). Runs as its own
 * thread (start) or as a task posted to a worker handler. The request names what it is for as
 * "type": 1 a config prefetch, 2 an ad for a banner on screen.
 */
class AdLoader extends Thread {
    private static final int TIMEOUT_MS = 10000;
    static final String AD_SOURCE_PROPERTY = "jp.lorlevik.fluctsdk.adSource";

    enum LoadError {
        NetworkError,
        MediaIdError,
        NoAd,
        InternalError
    }

    interface LoadListener {
        void onError(LoadError reason, String description);

        /** The response was loaded. */
        void onLoaded();

        /** The cache now holds the media id's new response. */
        void onUpdated();
    }

    private final String adSource;
    private final String mediaId;
    private final int type;
    private final LoadListener listener;

    AdLoader(Context context, String mediaId, int type, LoadListener listener) {
        this.adSource = System.getProperty(AD_SOURCE_PROPERTY,
                context.getString(R.string.lorlevik_ad_source));
        this.mediaId = mediaId;
        this.type = type;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (TextUtils.isEmpty(mediaId)) {
            listener.onError(LoadError.MediaIdError, "Not found valid media Id.");
            return;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(adSource + "?media_id=" + URLEncoder.encode(mediaId, "UTF-8") + "&type=" + type);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                listener.onError(LoadError.NoAd, null);
                return;
            }
            if (status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_BAD_REQUEST) {
                listener.onError(LoadError.MediaIdError, "HTTP " + status);
                return;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                listener.onError(LoadError.InternalError, "HTTP " + status);
                return;
            }
            AdResponse response = AdResponse.fromJson(new JSONObject(read(connection.getInputStream())));
            AdManager.getInstance().putAdResponse(mediaId, response);
            listener.onLoaded();
            listener.onUpdated();
        } catch (IOException e) {
            listener.onError(LoadError.NetworkError, e.getMessage());
        } catch (JSONException e) {
            listener.onError(LoadError.InternalError, e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
