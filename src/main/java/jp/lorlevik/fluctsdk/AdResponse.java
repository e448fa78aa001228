package jp.lorlevik.fluctsdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A media id's banner as the ad source answers it: the ad's HTML and base URL, the user agent to
 * add, the rotation interval (s), how long before it the next ad is preloaded (ms), and the
 * transitions used in turn.
 */
class AdResponse {

    static class Content {
        private final String html;
        private final String baseUrl;

        Content(String html, String baseUrl) {
            this.html = html;
            this.baseUrl = baseUrl;
        }

        String getHtml() {
            return html;
        }

        String getBaseUrl() {
            return baseUrl;
        }
    }

    private final Content content;
    private final String userAgent;
    private final List<AdTransition> transitions;
    private final int refreshInterval;
    private final long preloadDelay;

    private AdResponse(Content content, String userAgent, List<AdTransition> transitions,
                       int refreshInterval, long preloadDelay) {
        this.content = content;
        this.userAgent = userAgent;
        this.transitions = transitions;
        this.refreshInterval = refreshInterval;
        this.preloadDelay = preloadDelay;
    }

    /**
     * Reads the ad source's JSON: {"html", "base_url", "user_agent", "refresh_interval",
     * "preload_delay", "transitions": [{"type", "duration"}]}; only "html" is required.
     */
    static AdResponse fromJson(JSONObject json) throws JSONException {
        List<AdTransition> transitions = new ArrayList<>();
        JSONArray array = json.optJSONArray("transitions");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject transition = array.getJSONObject(i);
            transitions.add(new AdTransition(transition.optInt("type"), transition.optLong("duration")));
        }
        return new AdResponse(
                new Content(json.getString("html"), json.optString("base_url", null)),
                json.optString("user_agent", null),
                transitions,
                json.optInt("refresh_interval"),
                json.optLong("preload_delay"));
    }

    Content getContent() {
        return content;
    }

    String getUserAgent() {
        return userAgent;
    }

    List<AdTransition> getTransitions() {
        return transitions;
    }

    int getRefreshInterval() {
        return refreshInterval;
    }

    long getPreloadDelay() {
        return preloadDelay;
    }
}
