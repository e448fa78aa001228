/*
 * The reward endpoint of the stand-in API server (ApiServer): v1/reward/done records, for the
 * signed-in account, the reward of a watched video (group_id, unit_id, and for a ticket unlock the
 * story: title_code, volume, story, page, free) and answers a message. A ticket reward also
 * unlocks that story for the account.
 */
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RewardRoutes {
    /** One reward as the app posted it. */
    public static final class Reward {
        public final String groupId;
        public final String unitId;
        /** null for a login bonus */
        public final String titleCode;
        public final int volume;
        public final int story;

        Reward(String groupId, String unitId, String titleCode, int volume, int story) {
            this.groupId = groupId;
            this.unitId = unitId;
            this.titleCode = titleCode;
            this.volume = volume;
            this.story = story;
        }
    }

    private final ApiServer server;
    private final Map<String, List<Reward>> byUid = new HashMap<>();

    RewardRoutes(ApiServer server) {
        this.server = server;
    }

    /** The rewards recorded for the account [uid], oldest first. */
    public synchronized List<Reward> rewards(String uid) {
        return new ArrayList<>(byUid.getOrDefault(uid, Collections.emptyList()));
    }

    synchronized JsonObject done(Call call) {
        Accounts.Account account = server.signedIn(call);
        String groupId = call.form.get("group_id");
        String unitId = call.form.get("unit_id");
        if (groupId == null || unitId == null) {
            return ApiServer.fail("group_id and unit_id are required");
        }
        String titleCode = call.form.get("title_code");
        int volume = number(call.form.get("volume"));
        int story = number(call.form.get("story"));
        if (titleCode != null && (titleCode.isEmpty() || volume < 0 || story < 0)) {
            return ApiServer.fail("no such story");
        }
        List<Reward> rewards = byUid.computeIfAbsent(account.uid, k -> new ArrayList<>());
        rewards.add(new Reward(groupId, unitId, titleCode, volume, story));
        String message = titleCode == null
                ? "Login bonus received (" + rewards.size() + " rewards so far)"
                : "Unlocked " + titleCode + " volume " + volume + " story " + story;
        JsonObject answer = ApiServer.ok(new JsonObject());
        answer.addProperty("message", message);
        return answer;
    }

    private static int number(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
