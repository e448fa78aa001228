/*
 * The remote log endpoint of the stand-in API server (ApiServer): v1/report/log keeps each entry
 * (level, group_code, message; all three required, the level a number) in the order received, for
 * the tests to read with server.log().logs().
 */
package standin;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LogRoutes {
    /** One kept entry of v1/report/log. */
    public static final class Entry {
        public final int level;
        public final String group;
        public final String message;

        Entry(int level, String group, String message) {
            this.level = level;
            this.group = group;
            this.message = message;
        }
    }

    private final List<Entry> kept = new CopyOnWriteArrayList<>();

    LogRoutes() {
    }

    /** The entries the server has kept so far. */
    public List<Entry> logs() {
        return kept;
    }

    JsonObject log(Call call) {
        String level = call.form.get("level");
        String group = call.form.get("group_code");
        String message = call.form.get("message");
        if (level == null || !level.matches("-?[0-9]{1,9}") || group == null || message == null) {
            throw new ApiServer.Refused(400, "level, group_code and message are required");
        }
        kept.add(new Entry(Integer.parseInt(level), group, message));
        return ApiServer.ok(new JsonObject());
    }
}
