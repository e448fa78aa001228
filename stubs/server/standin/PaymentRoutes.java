/*
 * Coin purchase routes of the stand-in API server (ApiServer), for the signed-in account: the item
 * list (data/iap.json: text, text link, items with their price and coins), orders, the purchase
 * token (the account's open order and a receipt for a listed item whose purchase token was not used
 * before: the order is closed and the item's coins are added), the receipt record, and coin consume
 * (a story's price in coins, story_coins, taken from the account's count). State in memory.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PaymentRoutes {
    private final ApiServer server;
    private final Path data;
    /** Open orders: order id -> the account that made it. */
    private final Map<String, Accounts.Account> orders = new HashMap<>();
    private final Set<String> usedTokens = new HashSet<>();
    private final Map<Accounts.Account, Integer> coins = new HashMap<>();
    private final List<String> receipts = new ArrayList<>();
    private int lastOrder;

    PaymentRoutes(ApiServer server, Path data) {
        this.server = server;
        this.data = data;
    }

    public synchronized int coins(Accounts.Account account) {
        return coins.getOrDefault(account, 0);
    }

    /** Adds [n] coins to the account's count, as a bought item does. */
    public synchronized void credit(Accounts.Account account, int n) {
        coins.merge(account, n, Integer::sum);
    }

    public synchronized boolean orderOpen(String orderId) {
        return orders.containsKey(orderId);
    }

    /** The receipts sent to receipt/record, in order. */
    public synchronized List<String> receipts() {
        return new ArrayList<>(receipts);
    }

    JsonObject items(Call call) throws IOException {
        server.signedIn(call);
        JsonObject answer = read().deepCopy();
        answer.remove("story_coins");
        return ApiServer.ok(answer);
    }

    synchronized JsonObject order(Call call) {
        String id = String.format("ORDER-%06d", ++lastOrder);
        orders.put(id, server.signedIn(call));
        JsonObject answer = ApiServer.ok(new JsonObject());
        answer.addProperty("order_id", id);
        return answer;
    }

    synchronized JsonObject token(Call call) throws IOException {
        Accounts.Account a = server.signedIn(call);
        String orderId = call.form.get("order_id");
        if (orderId == null || orders.get(orderId) != a) {
            throw new ApiServer.Refused(404, "unknown order: " + orderId);
        }
        JsonObject receipt;
        try {
            receipt = JsonParser.parseString(call.form.getOrDefault("receipt", "")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiServer.Refused(400, "unreadable receipt");
        }
        JsonObject item = item(receipt.has("productId") ? receipt.get("productId").getAsString() : null);
        String token = receipt.has("purchaseToken") ? receipt.get("purchaseToken").getAsString() : null;
        if (item == null || token == null || !usedTokens.add(token)) {
            throw new ApiServer.Refused(400, "receipt not accepted");
        }
        orders.remove(orderId);
        coins.merge(a, item.get("coins").getAsInt(), Integer::sum);
        return ApiServer.ok(new JsonObject());
    }

    synchronized JsonObject receiptRecord(Call call) {
        server.signedIn(call);
        String receipt = call.form.get("receipt");
        if (receipt == null || receipt.isBlank()) {
            throw new ApiServer.Refused(400, "receipt is required");
        }
        receipts.add(receipt);
        return ApiServer.ok(new JsonObject());
    }

    /** v1/coin/consume/t/{title}/v/{volume}/s/{story} */
    synchronized JsonObject consumeCoin(Call call) throws IOException {
        Accounts.Account a = server.signedIn(call);
        if (!call.path.matches("v1/coin/consume/t/[^/]+/v/\\d+/s/\\d+")) {
            throw new ApiServer.Refused(404, "no such story: " + call.path);
        }
        int price = read().get("story_coins").getAsInt();
        if (coins(a) < price) {
            return ApiServer.fail("コインが足りません。");
        }
        coins.merge(a, -price, Integer::sum);
        return ApiServer.ok(new JsonObject());
    }

    private JsonObject item(String id) throws IOException {
        for (JsonElement e : read().getAsJsonArray("list")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject read() throws IOException {
        return ApiServer.read(data, "iap.json").getAsJsonObject();
    }
}
