// Part of the stand-in for the app's backend (see StandInServer), written for tests and local runs.
package com.fenrora.standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.fenrora.standin.AccountApi.answer;
import static com.fenrora.standin.AccountApi.newestOf;
import static com.fenrora.standin.AccountApi.nextId;
import static com.fenrora.standin.AccountApi.num;
import static com.fenrora.standin.AccountApi.obj;
import static com.fenrora.standin.AccountApi.page;
import static com.fenrora.standin.AccountApi.rows;

/**
 * The signed-in user's coin and zb logs, coin to zb conversion, trade records and bought items (from
 * ItemApi's trade records) and gift codes. Other areas add log rows and gift codes through the
 * public static methods.
 */
public final class WalletApi {
    private static WalletApi current;

    private final List<JsonObject> coinLog, zbLog, giftCodes;
    private final Map<Integer, JsonObject> giftGroups = new LinkedHashMap<>();
    private final double rate;
    private final Store store;

    private WalletApi(Store store, JsonObject seed) {
        this.store = store;
        coinLog = rows(seed, "coinLog");
        zbLog = rows(seed, "zbLog");
        giftCodes = rows(seed, "giftCodes");
        for (JsonObject group : rows(seed, "giftGroups")) giftGroups.put(num(group, "id"), group);
        rate = seed.get("coinToZbRate").getAsDouble();
    }

    /** Adds a coin log row (status 1 valid, 2 pending, 0 invalid) dated today. */
    public static void addCoinLog(int uid, int coin, int status, String message) {
        synchronized (current.store) {
            String day = AccountApi.today().toString();
            current.coinLog.add(obj("id", nextId(current.coinLog), "uid", uid, "coin", coin, "type", 0, "status", status,
                    "message", message, "starttime", day, "endtime", day));
        }
    }

    public static void addZbLog(int uid, int zb, String message) {
        synchronized (current.store) {
            current.zbLog.add(obj("id", nextId(current.zbLog), "uid", uid, "zb", zb, "message", message, "time", AccountApi.now()));
        }
    }

    /** Test hook: the user's coin log (kind "coin") or zb log (kind "zb"), newest first. */
    public static List<JsonObject> log(String kind, int uid) {
        synchronized (current.store) {
            return newestOf(kind.equals("coin") ? current.coinLog : current.zbLog, "uid", uid);
        }
    }

    /** The wallet counts of User/accountDetail. */
    static JsonObject counts(int uid) {
        ItemApi items = ItemApi.current();
        return obj("userTradeCount", (int) items.trades().stream().filter(trade -> trade.uid == uid).count(),
                "exchangeReceiveCount", (int) items.exchanges().stream().filter(e -> e.uid == uid && e.status == 1).count(),
                "userBoughtCount", bought(uid).size(),
                "giftCodeCount", newestOf(current.giftCodes, "uid", uid).size());
    }

    static void register(Map<String, StandInServer.Endpoint> endpoints, final Store store, JsonObject seed) {
        final WalletApi api = current = new WalletApi(store, seed);
        endpoints.put("Index/getCoinCoverZbRate", call -> answer(call, 0, obj("value", api.rate)));
        endpoints.put("User/coverCoinToZb", call -> {
            if (!call.requireUser()) return;
            int zb = call.number("index");
            int cost = (int) Math.ceil(zb * api.rate);
            if (zb <= 0) {
                call.fail(1, "请输入大于0的数量");
            } else if (call.user.coin < cost) {
                call.fail(2, "祥币不足，需要" + cost + "祥币");
            } else {
                call.user.coin -= cost;
                call.user.zb += zb;
                addCoinLog(call.user.id, -cost, 1, "兑换" + zb + " ZB");
                addZbLog(call.user.id, zb, "使用" + cost + "祥币兑换");
                answer(call, 0, null);
                call.message = "兑换成功";
            }
        });
        endpoints.put("User/getCoinQueueList", call -> {
            if (call.requireUser()) list(call, "collection", page(call, newestOf(api.coinLog, "uid", call.user.id), 10), new JsonObject());
        });
        endpoints.put("User/getZbLogList", call -> {
            if (call.requireUser()) list(call, "collection", page(call, newestOf(api.zbLog, "uid", call.user.id), 10), new JsonObject());
        });
        endpoints.put("User/getTradeList", call -> {
            if (!call.requireUser()) return;
            List<ItemApi.Trade> mine = new ArrayList<>();
            for (ItemApi.Trade trade : ItemApi.current().trades()) if (trade.uid == call.user.id) mine.add(0, trade);
            List<ItemApi.Trade> rows = page(call, mine, 20);
            JsonObject itemInfo = new JsonObject();
            for (ItemApi.Trade trade : rows) {
                ItemApi.Item item = ItemApi.current().byItemId(trade.itemid);
                if (item != null) itemInfo.add(trade.itemid, ItemApi.current().shown(item));
            }
            list(call, "trade", rows, obj("itemInfo", itemInfo));
        });
        endpoints.put("User/getGiftCodeList", call -> {
            if (!call.requireUser()) return;
            List<JsonObject> rows = page(call, newestOf(api.giftCodes, "uid", call.user.id), 20);
            JsonObject groupInfo = new JsonObject();
            for (JsonObject code : rows) {
                if (api.giftGroups.containsKey(num(code, "gid"))) groupInfo.add(String.valueOf(num(code, "gid")), api.giftGroups.get(num(code, "gid")));
            }
            list(call, "code", rows, obj("groupInfo", groupInfo));
        });
        endpoints.put("User/getBoughtItem", call -> {
            int uid = call.number("id");
            boolean hidden = AccountApi.extra(uid).hideboughtindetail == 1 && (call.user == null || call.user.id != uid);
            List<JsonObject> rows = new ArrayList<>();
            for (ItemApi.Item item : hidden ? new ArrayList<ItemApi.Item>() : page(call, bought(uid), 20)) rows.add(ItemApi.current().shown(item));
            list(call, "collection", rows, new JsonObject());
        });
    }

    /** Answers data {key: rows, ...extra}; no rows answers code 1 (the end of the list). */
    private static void list(ApiCall call, String key, List<?> rows, JsonObject data) {
        data.add(key, StandInServer.GSON.toJsonTree(rows));
        answer(call, rows.isEmpty() ? 1 : 0, data);
    }

    /** The items the user submitted trade records for (not those found invalid), latest first, each once. */
    private static List<ItemApi.Item> bought(int uid) {
        Map<Integer, ItemApi.Item> bought = new LinkedHashMap<>();
        List<ItemApi.Trade> trades = ItemApi.current().trades();
        for (int i = trades.size() - 1; i >= 0; i--) {
            ItemApi.Trade trade = trades.get(i);
            ItemApi.Item item = trade.uid == uid && trade.status <= 1 ? ItemApi.current().byItemId(trade.itemid) : null;
            if (item != null) bought.putIfAbsent(item.id, item);
        }
        return new ArrayList<>(bought.values());
    }
}
