package jp.lorlevik.fluctsdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The process's cache of ad responses by media id, filled by {@link AdLoader}.
 */
class AdManager {
    private static final AdManager sInstance = new AdManager();

    private final Map<String, AdResponse> responses = new HashMap<>();

    private AdManager() {
    }

    static AdManager getInstance() {
        return sInstance;
    }

    /** The cached response, or null when none was loaded yet. */
    synchronized AdResponse getAdResponse(String mediaId) {
        return responses.get(mediaId);
    }

    synchronized void putAdResponse(String mediaId, AdResponse response) {
        responses.put(mediaId, response);
    }
}
