/*
 * The remote log endpoint of the stand-in API server (ApiServer): v1/report/log keeps each entry
 * (level, group_code, message; all three required, the level a number) in the order received, per
 * server, for the tests to read with LogRoutes.logs(server).
 */
package standin;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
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

    private static final Map<ApiServer, List<Entry>> KEPT = Collections.synchronizedMap(new WeakHashMap<>());

    private LogRoutes() {
    }

    /** The entries the server has kept so far. */
    public static List<Entry> logs(ApiServer server) {
        return KEPT.computeIfAbsent(server, s -> new CopyOnWriteArrayList<>());
    }

    static JsonObject log(ApiServer server, Call call) {
        String level = call.form.get("level");
        String group = call.form.get("group_code");
        String message = call.form.get("message");
        if (level == null || !level.matches("-?[0-9]{1,9}") || group == null || message == null) {
            throw new ApiServer.Refused(400, "level, group_code and message are required");
        }
        logs(server).add(new Entry(Integer.parseInt(level), group, message));
        return ApiServer.ok(new JsonObject());
    }
}
