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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Game detail, tip-offs, the server-driven (LVL) page, the rules pages (GET /Embed/viewRule?name=),
 * the site's plain pages (GET /User/forgetPassword, /Index/download) and the item-register-bargain
 * H5 page with the list its script asks for. Seed keys: "games", "lvlPages", "rules", "pages",
 * "registerBargains".
 */
public final class MiscApi {
    /** A report: type and target id as the app sends them (its id and index), and the text. */
    public static class TipOff {
        public int id, uid, type, targetId;
        public String content, time;
    }

    private static MiscApi current;

    private final Store store;
    private final List<TipOff> tipOffs = new ArrayList<>();

    private MiscApi(Store store) {
        this.store = store;
    }

    public static MiscApi current() {
        return current;
    }

    static MiscApi register(Map<String, StandInServer.Endpoint> endpoints, Store store) {
        MiscApi api = current = new MiscApi(store);
        endpoints.put("Index/tipOffs", api::tipOff);
        endpoints.put("Game/detail", api::game);
        // The LVL page shares Index/runtimeData with the runtime data: RequestLVLModel always carries
        // requestData, the runtime data request does not.
        StandInServer.Endpoint runtime = endpoints.get("Index/runtimeData");
        endpoints.put("Index/runtimeData", call -> {
            if (call.d.has("requestData") || runtime == null) api.lvlPage(call);
            else runtime.handle(call);
        });
        endpoints.put("User/h5ItemRegisterBargain", api::bargainPage);
        endpoints.put("User/getItemRegisterBargainList", api::bargainList);
        return api;
    }

    /** The reports received so far, oldest first (test hook). */
    public List<TipOff> tipOffs() {
        synchronized (store) {
            return new ArrayList<>(tipOffs);
        }
    }

    /** Types: 1 item comment, 2 child reply, 3 post (the app's callers). */
    private void tipOff(ApiCall call) {
        if (!call.requireUser()) return;
        int type = call.number("id");
        if (type < 1 || type > 3 || call.number("index") <= 0) {
            call.fail(0, "举报对象错误");
            return;
        }
        TipOff tipOff = new TipOff();
        tipOff.id = tipOffs.size() + 1;
        tipOff.uid = call.user.id;
        tipOff.type = type;
        tipOff.targetId = call.number("index");
        tipOff.content = call.text("content") == null ? "" : call.text("content");
        tipOff.time = GroupApi.now();
        tipOffs.add(tipOff);
        call.message = "举报成功，感谢反馈";
        call.code = 0;
    }

    /** One mobile game; icon, top image and screenshots are image ids, answered as links. */
    private void game(ApiCall call) {
        JsonElement games = store.seed("games");
        if (games != null) {
            for (JsonElement element : games.getAsJsonArray()) {
                JsonObject game = element.getAsJsonObject().deepCopy();
                if (game.get("id").getAsInt() != call.number("id")) continue;
                game.addProperty("icon", imageUrl(game.get("icon").getAsString()));
                game.addProperty("topimage", imageUrl(game.get("topimage").getAsString()));
                List<String> shots = new ArrayList<>();
                for (String id : game.get("screenshots").getAsString().split(",")) if (!id.isEmpty()) shots.add(imageUrl(id));
                game.addProperty("screenshots", String.join(",", shots));
                JsonObject d = new JsonObject();
                d.add("detail", game);
                ok(call, d);
                return;
            }
        }
        call.fail(0, "游戏不存在");
    }

    /**
     * The server-driven page named by requestData ("" is "index"): d.content holds the page's
     * layout JSON (app.layout.type.LayoutState: spanCount, spans, pendingViews).
     */
    private void lvlPage(ApiCall call) {
        String name = call.text("requestData");
        JsonElement pages = store.seed("lvlPages");
        JsonElement page = pages == null ? null : pages.getAsJsonObject().get(name == null || name.isEmpty() ? "index" : name);
        if (page == null) {
            call.fail(0, "页面不存在");
            return;
        }
        JsonObject d = new JsonObject();
        d.addProperty("content", StandInServer.GSON.toJson(page));
        ok(call, d);
    }

    /** The H5 page: the signed-in user, the extras H5Activity posted (in d), and the bargains through its bridges. */
    private void bargainPage(ApiCall call) {
        StringBuilder fields = new StringBuilder();
        for (Map.Entry<String, JsonElement> entry : call.d.entrySet()) {
            fields.append("<li>").append(escape(entry.getKey())).append(" = ")
                    .append(escape(entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : entry.getValue().toString())).append("</li>");
        }
        String who = call.user == null ? "未登录" : escape(call.user.displayName);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>注册特惠</title></head><body>"
                + "<h3>注册特惠</h3><p id=\"user\">" + who + "</p><ul id=\"fields\">" + fields + "</ul><ul id=\"list\"></ul>"
                + "<button id=\"more\">加载更多</button><script>\n"
                + "var page = 1;\n"
                + "Android.setTitle('注册特惠');\n"
                + "function show(text) {\n"
                + "  var r = JSON.parse(text);\n"
                + "  if (r.l) { Android.login(); return; }\n"
                + "  if (!r.s || !r.d) { document.getElementById('more').disabled = true; return; }\n"
                + "  r.d.collection.forEach(function (b) {\n"
                + "    var li = document.createElement('li');\n"
                + "    li.textContent = b.title + ' ￥' + b.price;\n"
                + "    document.getElementById('list').appendChild(li);\n"
                + "  });\n"
                + "}\n"
                + "function load() { ItemRegisterBargain.getItemRegisterBargainList(page, 'show'); }\n"
                + "document.getElementById('more').onclick = function () { page++; load(); };\n"
                + "load();\n"
                + "</script></body></html>";
        call.raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The signed-in user's register bargains, ten a page; code 1 past the last. */
    private void bargainList(ApiCall call) {
        if (!call.requireUser()) return;
        JsonElement seed = store.seed("registerBargains");
        JsonArray all = seed == null ? new JsonArray() : seed.getAsJsonArray();
        int from = (Math.max(call.number("page"), 1) - 1) * 10;
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + 10); i++) page.add(all.get(i));
        if (page.size() == 0) {
            call.code = 1;
            return;
        }
        JsonObject d = new JsonObject();
        d.add("collection", page);
        ok(call, d);
    }

    /** GET /Embed/viewRule?name=NAME: the rule's page from the "rules" seed key, 404 for others. */
    void rule(HttpExchange exchange) throws IOException {
        String name = "";
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("name=")) name = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
        }
        page(exchange, "rules", name);
    }

    /** The page {title, body} that the seed key names NAME, 404 when there is none. */
    void page(HttpExchange exchange, String key, String name) throws IOException {
        JsonElement pages = store.seed(key);
        JsonElement page = pages == null ? null : pages.getAsJsonObject().get(name);
        int status = page == null ? 404 : 200;
        String title = page == null ? "规则不存在" : escape(page.getAsJsonObject().get("title").getAsString());
        String body = page == null ? "<p>" + escape(name) + "</p>" : page.getAsJsonObject().get("body").getAsString();
        byte[] html = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, html.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(html);
        }
    }

    /** A successful answer with code 0: the app's lists read code 1 as "nothing more". */
    static void ok(ApiCall call, Object d) {
        call.code = 0;
        call.ok(d);
    }

    private String imageUrl(String id) {
        return store.baseUrl() + "API/Content/image?flag=" + id;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
