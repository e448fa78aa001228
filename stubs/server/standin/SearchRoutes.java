/*
 * The search endpoints of the stand-in API server (ApiServer): v1/search/tags answers the chip
 * groups (tags, genres, links) of data/search.json; v1/search/suggest answers in r the titles, then
 * the tags, of that file that contain the word w (ignoring case), at most MAX of them.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

final class SearchRoutes {
    static final int MAX = 10;

    private SearchRoutes() {
    }

    static JsonObject tags(Path data) throws IOException {
        JsonObject search = ApiServer.read(data, "search.json").getAsJsonObject();
        JsonObject answer = ApiServer.ok(new JsonObject());
        for (String group : new String[]{"tags", "genres", "links"}) {
            answer.add(group, search.get(group));
        }
        return answer;
    }

    static JsonObject suggest(Path data, Call call) throws IOException {
        String w = call.query.getOrDefault("w", "").trim().toLowerCase(Locale.ROOT);
        Set<String> found = new LinkedHashSet<>();
        if (!w.isEmpty()) {
            JsonObject search = ApiServer.read(data, "search.json").getAsJsonObject();
            for (String group : new String[]{"titles", "tags"}) {
                for (JsonElement e : search.getAsJsonArray(group)) {
                    if (found.size() < MAX && e.getAsString().toLowerCase(Locale.ROOT).contains(w)) {
                        found.add(e.getAsString());
                    }
                }
            }
        }
        JsonArray r = new JsonArray();
        found.forEach(r::add);
        JsonObject answer = ApiServer.ok(new JsonObject());
        answer.add("r", r);
        return answer;
    }
}
