// Part of the stand-in for the app's backend (see StandInServer), written for tests and local runs.
package com.fenrora.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the two Taobao H5 item calls the app makes (TaobaoUtils): GET
 * /hws.m.taobao.com/cache/mtop.wdetail.getItemDescx/4.1/?data={item_num_id:"ID"} (description pages)
 * and /acs.m.taobao.com/h5/mtop.taobao.detail.getdetail/6.0/?data={"itemNumId":"ID"} (title, SKUs,
 * prices, postage), answered from the "taobao" key of seed.json, keyed by item id. A seeded item
 * has title, pages (text, or an image id), from, postage, and either props + skus (price in cents
 * each) or one price in cents.
 */
public final class TaobaoApi {
    private static final Pattern ITEM_ID = Pattern.compile(":\\s*\"([^\"]*)\"");

    private final Store store;

    TaobaoApi(Store store) {
        this.store = store;
    }

    void description(HttpExchange exchange) throws IOException {
        JsonObject item = item(exchange);
        JsonObject answer = answer("mtop.wdetail.getItemDescx", "4.1", item != null);
        if (item != null) {
            JsonArray pages = new JsonArray();
            JsonArray images = new JsonArray();
            for (JsonElement page : item.getAsJsonArray("pages")) {
                if (page.getAsJsonPrimitive().isNumber()) {
                    String url = store.baseUrl() + "API/Content/image?flag=" + page.getAsInt();
                    pages.add("<img>" + url + "</img>");
                    images.add(url);
                } else {
                    pages.add("<txt>" + page.getAsString() + "</txt>");
                }
            }
            JsonObject data = new JsonObject();
            data.add("pages", pages);
            data.add("images", images);
            answer.add("data", data);
        }
        send(exchange, answer);
    }

    void detail(HttpExchange exchange) throws IOException {
        JsonObject item = item(exchange);
        JsonObject answer = answer("mtop.taobao.detail.getdetail", "6.0", item != null);
        if (item != null) {
            JsonObject skuBase = new JsonObject();
            JsonArray props = item.has("props") ? item.getAsJsonArray("props") : new JsonArray();
            JsonArray skus = new JsonArray();
            JsonObject sku2info = new JsonObject();
            int low = Integer.MAX_VALUE, high = 0;
            if (item.has("skus")) {
                for (JsonElement element : item.getAsJsonArray("skus")) {
                    JsonObject sku = element.getAsJsonObject();
                    int price = sku.get("price").getAsInt();
                    JsonObject plain = new JsonObject();
                    plain.add("skuId", sku.get("skuId"));
                    plain.add("propPath", sku.get("propPath"));
                    skus.add(plain);
                    sku2info.add(sku.get("skuId").getAsString(), price(price, yuan(price)));
                    low = Math.min(low, price);
                    high = Math.max(high, price);
                }
            } else {
                low = high = item.get("price").getAsInt();
            }
            sku2info.add("0", price(low, low == high ? yuan(low) : yuan(low) + "-" + yuan(high)));
            skuBase.add("skus", skus);
            skuBase.add("props", props);
            StringBuilder skuText = new StringBuilder(props.size() > 0 ? "请选择" : "");
            for (JsonElement prop : props) skuText.append(' ').append(prop.getAsJsonObject().get("name").getAsString());

            JsonObject delivery = new JsonObject();
            delivery.add("from", item.get("from"));
            delivery.addProperty("to", "");
            delivery.addProperty("completedTo", "");
            delivery.add("postage", item.get("postage"));
            JsonObject esiItem = new JsonObject();
            esiItem.addProperty("skuText", skuText.toString());
            JsonObject skuCore = new JsonObject();
            skuCore.add("sku2info", sku2info);
            JsonObject esi = new JsonObject();
            esi.add("delivery", delivery);
            esi.add("item", esiItem);
            esi.add("skuCore", skuCore);
            JsonObject stack = new JsonObject();
            stack.addProperty("name", "esi");
            stack.addProperty("value", StandInServer.GSON.toJson(esi));
            JsonArray apiStack = new JsonArray();
            apiStack.add(stack);

            JsonObject itemPart = new JsonObject();
            itemPart.addProperty("itemId", item.get("itemId").getAsString());
            itemPart.add("title", item.get("title"));
            JsonObject trade = new JsonObject();
            trade.addProperty("redirectUrl", "");
            JsonObject data = new JsonObject();
            data.add("apiStack", apiStack);
            data.add("item", itemPart);
            data.add("skuBase", skuBase);
            data.add("trade", trade);
            answer.add("data", data);
        }
        send(exchange, answer);
    }

    /** The seeded item the query's data names (with its id under "itemId"), or null. */
    private JsonObject item(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (!pair.startsWith("data=")) continue;
            Matcher matcher = ITEM_ID.matcher(URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8));
            JsonElement all = store.seed("taobao");
            if (!matcher.find() || all == null || !all.getAsJsonObject().has(matcher.group(1))) return null;
            JsonObject item = all.getAsJsonObject().getAsJsonObject(matcher.group(1)).deepCopy();
            item.addProperty("itemId", matcher.group(1));
            return item;
        }
        return null;
    }

    private static JsonObject answer(String api, String version, boolean found) {
        JsonObject answer = new JsonObject();
        answer.addProperty("api", api);
        answer.addProperty("v", version);
        JsonArray ret = new JsonArray();
        ret.add(found ? "SUCCESS::调用成功" : "FAIL_SYS_ITEM_NOT_FOUND::宝贝不存在");
        answer.add("ret", ret);
        return answer;
    }

    private static JsonObject price(int cents, String text) {
        JsonObject price = new JsonObject();
        price.addProperty("priceMoney", cents);
        price.addProperty("priceText", text);
        JsonObject info = new JsonObject();
        info.add("price", price);
        return info;
    }

    private static String yuan(int cents) {
        return String.format("%d.%02d", cents / 100, cents % 100);
    }

    private static void send(HttpExchange exchange, JsonObject answer) throws IOException {
        byte[] body = StandInServer.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
