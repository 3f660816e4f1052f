// Part of the stand-in for the app's backend (see StandInServer), written for tests and local runs.
package com.fenrora.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Item/... endpoints for items, groups, collecting, trade ids and exchange requests (the comment
 * ones are in CommentApi), with their state, seeded from the "items" key of seed.json. Tests reach
 * the running server's state through {@link #current()}.
 */
public final class ItemApi {
    /** Reads seed data including the transient fields (answers leave those out). */
    static final Gson SEED_GSON = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create();
    static final int PAGE_SIZE = 10;
    static final int GROUP_PAGE_SIZE = 20;

    /** An item: the app's ItemModel keys; group, picture ids and rebate coins are not sent. */
    public static class Item {
        public int id, volume, nextfloor = 1, commentnum, maincommentnum, lastcommenttime, sellertype, onsell,
                iid, eventstarttime, eventendtime;
        public String itemid, itemurlpc, itemurlwap, clickurlpc, clickurlwap, tkrate, smallimages,
                picurl, provcity, title, sellernick;
        public double zkfinalprice, zkfinalpricewap, reserveprice;
        public long sellerid;
        transient int gid, rebateCoin;
        transient List<Integer> pics = new ArrayList<>();
    }

    /** A submitted trade id, with the app's UserTradeModel keys. */
    public static class Trade {
        public int id, uid, status, expectcoin;
        public String importtime, tradeid, itemid, tradeflag = "";
    }

    /** An exchange request, with the app's ItemExchangeModel keys; zb includes the deposit. */
    public static class Exchange {
        public int id, itemid, uid, zb, deposit, status;
        public String time, remark, reason = "", receiver, phone, address, zip, shipway = "/", shipcode = "/", price;
    }

    private static class Seed {
        double rate;
        int deposit;
        JsonArray groups = new JsonArray();
        JsonArray banner = new JsonArray();
        JsonArray listBanner = new JsonArray();
        List<Item> items = new ArrayList<>();
    }

    private static ItemApi current;

    final Store store;
    private final Seed seed;
    final Map<Integer, Item> items = new LinkedHashMap<>();
    /** Per user: item id → collect id, in the order collected. */
    private final Map<Integer, Map<Integer, Integer>> collects = new LinkedHashMap<>();
    private final List<Trade> trades = new ArrayList<>();
    private final List<Exchange> exchanges = new ArrayList<>();
    private int nextCollectId = 1;
    CommentApi comments;

    private ItemApi(Store store) {
        this.store = store;
        JsonElement json = store.seed("items");
        seed = json == null ? new Seed() : SEED_GSON.fromJson(json, Seed.class);
        for (Item item : seed.items) items.put(item.id, item);
    }

    static void register(Map<String, StandInServer.Endpoint> endpoints, Store store) {
        ItemApi api = new ItemApi(store);
        synchronized (ItemApi.class) {
            current = api;
        }
        endpoints.put("Item/getIndex", api::index);
        endpoints.put("Item/getGroupListBanner", call -> ok(call, slider(api.seed.listBanner)));
        endpoints.put("Item/getItemsByLastCommentTime", api::lastCommented);
        endpoints.put("Item/getRandItems", api::random);
        endpoints.put("Item/getGroupList", api::groupList);
        endpoints.put("Item/search", api::search);
        endpoints.put("Item/getItem", api::detail);
        endpoints.put("Item/setItemToCollect", api::setCollect);
        endpoints.put("Item/getItemCollect", api::collected);
        endpoints.put("Item/submitTradeRecord", api::submitTrade);
        endpoints.put("Item/getItemExchangeData", api::exchangeData);
        endpoints.put("Item/submitExchangeRequest", api::submitExchange);
        endpoints.put("User/getItemExchangeList", api::exchangeLog);
        api.comments = CommentApi.register(endpoints, api);
    }

    /** The running server's item state (the last one registered). */
    public static synchronized ItemApi current() {
        return current;
    }

    // ---- test hooks: read under the store's lock, as the server thread writes under it ----

    public Item item(int id) {
        synchronized (store) {
            return items.get(id);
        }
    }

    /** The user's collected item ids, oldest first. */
    public List<Integer> collectedItemIds(int uid) {
        synchronized (store) {
            return new ArrayList<>(collects.getOrDefault(uid, Collections.emptyMap()).keySet());
        }
    }

    public List<Trade> trades() {
        synchronized (store) {
            return new ArrayList<>(trades);
        }
    }

    public List<Exchange> exchanges() {
        synchronized (store) {
            return new ArrayList<>(exchanges);
        }
    }

    public CommentApi comments() {
        return comments;
    }

    // ---- endpoints ----

    private void index(ApiCall call) {
        JsonObject data = slider(seed.banner);
        JsonArray groups = new JsonArray();
        for (JsonElement element : seed.groups) {
            JsonObject group = element.getAsJsonObject().deepCopy();
            if (group.has("status") && group.get("status").getAsInt() != 1) continue;
            group.addProperty("num", inGroup(group.get("id").getAsInt()).size());
            groups.add(group);
        }
        data.add("itemGroup", groups);
        ok(call, data);
    }

    private void lastCommented(ApiCall call) {
        List<Item> list = new ArrayList<>();
        for (Item item : items.values()) if (item.lastcommenttime > 0) list.add(item);
        list.sort(Comparator.comparingInt((Item item) -> item.lastcommenttime).reversed());
        ok(call, collection(list.subList(0, Math.min(6, list.size()))));
    }

    private void random(ApiCall call) {
        if (!hasGroup(call.number("gid"))) {
            call.fail(0, "分组不存在");
            return;
        }
        List<Item> list = inGroup(call.number("gid"));
        Collections.shuffle(list);
        ok(call, collection(list.subList(0, Math.min(4, list.size()))));
    }

    private void groupList(ApiCall call) {
        if (!hasGroup(call.number("gid"))) {
            call.fail(0, "分组不存在");
            return;
        }
        // 20 a page: the group list's caller asks for the next page only past 15 items
        List<Item> page = page(sorted(inGroup(call.number("gid")), call), call.number("page"), GROUP_PAGE_SIZE);
        // the rows carry the item's id in iid: the group list's caller opens the item by it
        page.forEach(item -> item.iid = item.id);
        // the group list's caller takes a failed answer as the end of the list
        if (page.isEmpty()) call.fail(1, "");
        else ok(call, collection(page));
    }

    private void search(ApiCall call) {
        String text = call.text("searchText");
        if (text == null || text.trim().isEmpty()) {
            call.fail(0, "请输入搜索内容");
            return;
        }
        List<Item> found = new ArrayList<>();
        for (Item item : items.values()) {
            String title = item.title.replaceAll("<[^>]*>", "").toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : text.trim().toLowerCase(Locale.ROOT).split("\\s+")) all &= title.contains(word);
            if (all) found.add(item);
        }
        pageAnswer(call, collection(page(sorted(found, call), call.number("page"))), "collection");
    }

    private void detail(ApiCall call) {
        Item item = call.text("itemId") != null ? byItemId(call.text("itemId")) : items.get(call.number("id"));
        if (item == null) {
            call.fail(0, "商品不存在");
            return;
        }
        JsonObject data = new JsonObject();
        data.add("item", shown(item));
        data.add("allPic", StandInServer.GSON.toJsonTree(pictures(item)));
        data.addProperty("bought", call.user != null && bought(call.user.id, item.itemid));
        data.addProperty("rebateCoin", item.rebateCoin);
        data.addProperty("collect", call.user == null ? 0 : collects.getOrDefault(call.user.id, Collections.emptyMap()).getOrDefault(item.id, 0));
        ok(call, data);
    }

    /** index is the app's current state: 0 collects (answering the collect id), else un-collects (0). */
    private void setCollect(ApiCall call) {
        if (!call.requireUser()) return;
        Item item = items.get(call.number("id"));
        if (item == null) {
            call.fail(0, "商品不存在");
            return;
        }
        Map<Integer, Integer> mine = collects.computeIfAbsent(call.user.id, uid -> new LinkedHashMap<>());
        call.ok(null);
        if (call.number("index") == 0) {
            if (!mine.containsKey(item.id)) mine.put(item.id, nextCollectId++);
            call.code = mine.get(item.id);
            call.message = "已收藏";
        } else {
            mine.remove(item.id);
            call.code = 0;
            call.message = "已取消收藏";
        }
    }

    private void collected(ApiCall call) {
        if (!call.requireUser()) return;
        List<Item> list = new ArrayList<>();
        for (int id : collects.getOrDefault(call.user.id, Collections.emptyMap()).keySet()) list.add(items.get(id));
        Collections.reverse(list);
        pageAnswer(call, collection(page(list, call.number("page"))), "collection");
    }

    private void submitTrade(ApiCall call) {
        if (!call.requireUser()) return;
        String tradeId = call.text("tradeId") == null ? "" : call.text("tradeId").trim();
        Item item = byItemId(call.text("itemId"));
        if (tradeId.isEmpty()) {
            call.fail(0, "订单号不能为空");
        } else if (item == null) {
            call.fail(0, "商品不存在");
        } else if (trades.stream().anyMatch(trade -> trade.tradeid.equals(tradeId))) {
            call.fail(0, "该订单号已提交过");
        } else {
            Trade trade = new Trade();
            trade.id = trades.size() + 1;
            trade.uid = call.user.id;
            trade.tradeid = tradeId;
            trade.itemid = item.itemid;
            trade.expectcoin = item.rebateCoin;
            trade.importtime = now();
            trades.add(trade);
            call.ok(null);
            call.code = 0;
            call.message = "提交成功，请等待审核";
        }
    }

    private void exchangeData(ApiCall call) {
        JsonObject data = new JsonObject();
        data.addProperty("rate", seed.rate);
        data.addProperty("deposit", seed.deposit);
        ok(call, data);
    }

    /** Codes 1-4 name the field at fault (price, receiver, phone, address), as the app shows them. */
    private void submitExchange(ApiCall call) {
        if (!call.requireUser()) return;
        Item item = items.get(call.number("itemId"));
        double price = call.d.has("price") ? call.d.get("price").getAsDouble() : 0;
        String receiver = trimmed(call.text("receiver")), phone = trimmed(call.text("phone")), address = trimmed(call.text("address"));
        if (item == null || item.onsell != 1) {
            call.fail(0, "该商品不可代购");
        } else if (!(price > 0)) {
            call.fail(1, "请输入正确的价格");
        } else if (receiver.isEmpty()) {
            call.fail(2, "请输入收货人");
        } else if (!phone.matches("1\\d{10}")) {
            call.fail(3, "请输入正确的手机号");
        } else if (address.isEmpty()) {
            call.fail(4, "请输入收货地址");
        } else {
            int need = seed.deposit + (int) Math.ceil(price * seed.rate);
            if (!store.moveZb(call.user.id, 0, need)) {
                call.fail(1, "ZB不足，需要 " + need + " ZB");
                return;
            }
            Exchange exchange = new Exchange();
            exchange.id = exchanges.size() + 1;
            exchange.itemid = item.id;
            exchange.uid = call.user.id;
            exchange.zb = need;
            exchange.deposit = seed.deposit;
            exchange.price = String.valueOf(price);
            exchange.receiver = receiver;
            exchange.phone = phone;
            exchange.address = address;
            exchange.zip = trimmed(call.text("zip"));
            exchange.remark = trimmed(call.text("remark"));
            exchange.time = now();
            exchanges.add(exchange);
            WalletApi.addZbLog(call.user.id, -need, "代购申请 #" + exchange.id + "（含押金 " + seed.deposit + "）");
            call.ok(null);
            call.code = 0;
            call.message = "申请已提交";
        }
    }

    private void exchangeLog(ApiCall call) {
        if (!call.requireUser()) return;
        List<Exchange> mine = new ArrayList<>();
        for (Exchange exchange : exchanges) if (exchange.uid == call.user.id) mine.add(0, exchange);
        mine = page(mine, call.number("page"));
        JsonObject data = new JsonObject();
        JsonObject byId = new JsonObject();
        for (Exchange exchange : mine) byId.add(String.valueOf(exchange.itemid), shown(items.get(exchange.itemid)));
        data.add("list", StandInServer.GSON.toJsonTree(mine));
        data.add("item", byId);
        pageAnswer(call, data, "list");
    }

    // ---- helpers, also used by CommentApi ----

    Item byItemId(String itemId) {
        for (Item item : items.values()) if (item.itemid.equals(itemId)) return item;
        return null;
    }

    boolean bought(int uid, String itemId) {
        for (Trade trade : trades) if (trade.uid == uid && trade.itemid.equals(itemId)) return true;
        return false;
    }

    /** The item as the app receives it: links to the stand-in's pictures and to the Taobao pages. */
    JsonObject shown(Item item) {
        List<String> pictures = pictures(item);
        item.picurl = pictures.isEmpty() ? "" : pictures.get(0);
        item.smallimages = String.join(",", pictures);
        item.itemurlpc = "https://item.taobao.com/item.htm?id=" + item.itemid;
        item.itemurlwap = "https://h5.m.taobao.com/awp/core/detail.htm?id=" + item.itemid;
        item.zkfinalpricewap = item.zkfinalprice;
        return StandInServer.GSON.toJsonTree(item).getAsJsonObject();
    }

    /** Picture links end in "&size=" so that the size suffix the app appends stays out of the flag. */
    List<String> pictures(Item item) {
        List<String> list = new ArrayList<>();
        for (int id : item.pics) list.add(store.baseUrl() + "API/Content/image?flag=" + id + "&size=");
        return list;
    }

    JsonObject collection(List<Item> list) {
        JsonArray array = new JsonArray();
        for (Item item : list) array.add(shown(item));
        JsonObject data = new JsonObject();
        data.add("collection", array);
        return data;
    }

    static <T> List<T> page(List<T> all, int page) {
        return page(all, page, PAGE_SIZE);
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(0, page - 1) * size;
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /** A page of a list: code 0, or code 1 (still a success) when the named list is empty. */
    static void pageAnswer(ApiCall call, JsonObject data, String listKey) {
        call.ok(data);
        call.code = data.getAsJsonArray(listKey).size() == 0 ? 1 : 0;
    }

    static void ok(ApiCall call, Object data) {
        call.ok(data);
        call.code = 0;
    }

    static String now() {
        return AccountApi.now();
    }

    static String trimmed(String text) {
        return text == null ? "" : text.trim();
    }

    private static JsonObject slider(JsonArray ads) {
        JsonObject data = new JsonObject();
        data.add("sliderItems", ads.deepCopy());
        return data;
    }

    private boolean hasGroup(int gid) {
        for (JsonElement group : seed.groups) if (group.getAsJsonObject().get("id").getAsInt() == gid) return true;
        return false;
    }

    private List<Item> inGroup(int gid) {
        List<Item> list = new ArrayList<>();
        for (Item item : items.values()) if (item.gid == gid) list.add(item);
        return list;
    }

    /** order 0 popular (sales), 1 newest, 2 price high to low, 3 price low to high; cheaper 1 keeps discounted items. */
    private static List<Item> sorted(List<Item> list, ApiCall call) {
        List<Item> result = new ArrayList<>();
        for (Item item : list) if (call.number("cheaper") != 1 || item.zkfinalprice < item.reserveprice) result.add(item);
        switch (call.number("order")) {
            case 1: result.sort(Comparator.comparingInt((Item item) -> item.id).reversed()); break;
            case 2: result.sort(Comparator.comparingDouble((Item item) -> item.zkfinalprice).reversed()); break;
            case 3: result.sort(Comparator.comparingDouble((Item item) -> item.zkfinalprice)); break;
            default: result.sort(Comparator.comparingInt((Item item) -> item.volume).reversed());
        }
        return result;
    }
}
