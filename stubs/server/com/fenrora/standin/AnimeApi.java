// Part of the stand-in for the app's backend (see StandInServer), written for tests and local runs.
package com.fenrora.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;

/**
 * The Anime/... endpoints: this season by weekday, past seasons and tags, lists, detail, episodes,
 * play and search, from the "anime" seed key. Covers are image ids, answered as full links.
 */
public final class AnimeApi {
    private static final Gson SEED_GSON = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create();
    private static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Shanghai");
    private static final int PAGE = 20, EPISODE_PAGE = 13, GROUP_PAGE = 10;

    /** The app's AnimeModel keys; cover holds an image id; itemIds name related items. */
    static class Anime {
        int id, status, type, region, startingtime, updatetime, updatecycle, episode, createtime, edittime, viewtime, rank;
        String title = "", shortintroduce = "", introduce = "", cover = "", tag = "", keyword = "", download = "", no = "";
        double score;
        transient List<Integer> itemIds = new ArrayList<>();
    }

    /** The app's AnimeEpisodeModel keys. */
    static class Episode {
        int id, aid, source, time, rank, view;
        String no = "", url = "", name = "", download = "";
    }

    private static class Seed {
        List<Anime> anime = new ArrayList<>();
        List<Episode> episodes = new ArrayList<>();
    }

    private static AnimeApi current;

    private final Store store;
    private final Map<Integer, Anime> anime = new LinkedHashMap<>();
    private final Map<Integer, Episode> episodes = new LinkedHashMap<>();
    private int dayRequests;

    private AnimeApi(Store store) {
        this.store = store;
        Seed seed = SEED_GSON.fromJson(store.seed("anime"), Seed.class);
        for (Anime one : seed.anime) anime.put(one.id, one);
        for (Episode episode : seed.episodes) episodes.put(episode.id, episode);
        for (Anime one : anime.values()) {
            List<Episode> list = episodesOf(one.id);
            one.episode = list.size();
            if (!list.isEmpty()) one.no = list.get(list.size() - 1).no;
        }
    }

    public static AnimeApi current() {
        return current;
    }

    static void register(Map<String, StandInServer.Endpoint> endpoints, Store store) {
        AnimeApi api = current = new AnimeApi(store);
        endpoints.put("Anime/getAnimeIndex", api::index);
        endpoints.put("Anime/getPlayAnimeByDate", api::byDate);
        endpoints.put("Anime/getSeasonGroupList", call -> api.groups(call, true));
        endpoints.put("Anime/getTagGroupList", call -> api.groups(call, false));
        endpoints.put("Anime/getAnimeList", api::list);
        endpoints.put("Anime/getDetail", api::detail);
        endpoints.put("Anime/getEpisodeList", api::episodeList);
        endpoints.put("Anime/requestPlay", api::play);
        endpoints.put("Anime/searchAnime", api::search);
    }

    // ---- test hooks ----

    /** How often the episode was played. */
    public int episodeViews(int id) {
        synchronized (store) {
            return episodes.containsKey(id) ? episodes.get(id).view : -1;
        }
    }

    /** How many weekday lists were asked for. */
    public int dayRequests() {
        synchronized (store) {
            return dayRequests;
        }
    }

    // ---- endpoints ----

    /** Panels: what is on air now (by rank), then the most viewed. */
    private void index(ApiCall call) {
        JsonArray content = new JsonArray();
        content.add(panel("正在放送", select(one -> one.status == 1, Comparator.comparingInt((Anime one) -> -one.rank)), 6));
        content.add(panel("人气番剧", select(one -> true, Comparator.comparingInt((Anime one) -> -one.viewtime)), 6));
        JsonObject d = new JsonObject();
        d.add("content", content);
        ok(call, d);
    }

    /** index is a unix time; the anime on air whose weekday (Asia/Shanghai) is that day's. */
    private void byDate(ApiCall call) {
        dayRequests++;
        int weekday = calendar(call.number("index")).get(Calendar.DAY_OF_WEEK);
        List<Anime> list = select(one -> one.status == 1 && calendar(one.startingtime).get(Calendar.DAY_OF_WEEK) == weekday,
                Comparator.comparingInt((Anime one) -> secondOfDay(one.startingtime)));
        ok(call, collection(list));
    }

    /** Started seasons (newest first) or tags (most anime first), ten groups a page, each with three anime. */
    private void groups(ApiCall call, boolean seasons) {
        Set<String> keys = new LinkedHashSet<>();
        if (seasons) {
            int now = (int) (System.currentTimeMillis() / 1000);
            for (Anime one : select(one -> one.startingtime <= now, Comparator.comparingInt((Anime one) -> -one.startingtime))) keys.add(season(one.startingtime));
        } else {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (Anime one : anime.values()) for (String tag : tags(one)) counts.merge(tag, 1, Integer::sum);
            counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(entry -> keys.add(entry.getKey()));
        }
        List<String> page = page(new ArrayList<>(keys), call.number("page"), GROUP_PAGE);
        if (page.isEmpty()) {
            call.code = 1;
            return;
        }
        JsonArray collection = new JsonArray();
        for (String key : page) {
            JsonObject group = new JsonObject();
            String title = seasons ? key.replace("-", "年") + "月新番" : key;
            group.addProperty("title", title);
            group.addProperty("dataString", key);
            group.addProperty("dataType", seasons ? 0 : 1);
            group.addProperty("dataTitle", title);
            group.add("list", array(page(filtered(seasons ? 0 : 1, key), 1, 3)));
            collection.add(group);
        }
        JsonObject d = new JsonObject();
        d.add("collection", collection);
        ok(call, d);
    }

    /** index 0: the season named by content ("2026-10"); 1 or 2: the tag named by content. */
    private void list(ApiCall call) {
        List<Anime> list = page(filtered(call.number("index"), call.text("content")), call.number("page"), PAGE);
        if (list.isEmpty()) {
            call.code = 1;
            return;
        }
        ok(call, collection(list));
    }

    private void search(ApiCall call) {
        String text = call.text("searchText");
        if (text == null || text.trim().isEmpty()) {
            call.fail(0, "请输入搜索内容");
            return;
        }
        String word = text.trim().toLowerCase(Locale.ROOT);
        List<Anime> list = page(select(one -> (one.title + " " + one.keyword + " " + one.tag).toLowerCase(Locale.ROOT).contains(word),
                Comparator.comparingInt((Anime one) -> -one.rank)), call.number("page"), PAGE);
        if (list.isEmpty()) {
            call.code = 1;
            return;
        }
        ok(call, collection(list));
    }

    /** The anime, up to six others sharing most tags, and its related items. */
    private void detail(ApiCall call) {
        Anime one = anime.get(call.number("id"));
        if (one == null) {
            call.fail(0, "番剧不存在");
            return;
        }
        List<Anime> recommend = new ArrayList<>();
        for (Anime other : anime.values()) if (other != one && shared(one, other) > 0) recommend.add(other);
        recommend.sort(Comparator.comparingInt((Anime other) -> -shared(one, other)).thenComparingInt(other -> -other.rank));
        JsonArray items = new JsonArray();
        ItemApi itemApi = ItemApi.current();
        for (int id : one.itemIds) {
            ItemApi.Item item = itemApi == null ? null : itemApi.item(id);
            if (item != null) items.add(itemApi.shown(item));
        }
        JsonObject d = new JsonObject();
        d.add("detail", shown(one));
        d.add("recommend", array(recommend.subList(0, Math.min(6, recommend.size()))));
        d.add("items", items);
        ok(call, d);
    }

    /** id is the anime, page (from 1) a tab of 13 episodes. */
    private void episodeList(ApiCall call) {
        if (!anime.containsKey(call.number("id"))) {
            call.fail(0, "番剧不存在");
            return;
        }
        List<Episode> list = page(episodesOf(call.number("id")), call.number("page"), EPISODE_PAGE);
        if (list.isEmpty()) {
            call.code = 1;
            return;
        }
        JsonObject d = new JsonObject();
        d.add("collection", StandInServer.GSON.toJsonTree(list));
        ok(call, d);
    }

    /** id is the episode, index its anime; the answer's data is the link to play it. */
    private void play(ApiCall call) {
        Episode episode = episodes.get(call.number("id"));
        JsonObject d = new JsonObject();
        if (episode == null || episode.aid != call.number("index") || episode.url.isEmpty()) {
            call.fail(0, "暂无播放地址");
            d.addProperty("jump", false);
        } else {
            episode.view++;
            anime.get(episode.aid).viewtime++;
            d.addProperty("type", episode.source);
            d.addProperty("jump", true);
            d.addProperty("data", episode.url);
        }
        ok(call, d);
    }

    // ---- helpers ----

    /** A successful answer with code 0: the app's lists read code 1 as "nothing more". */
    static void ok(ApiCall call, Object d) {
        call.code = 0;
        call.ok(d);
    }

    private List<Anime> filtered(int type, String key) {
        String wanted = key == null ? "" : key;
        return select(one -> type == 0 ? season(one.startingtime).equals(wanted) : tags(one).contains(wanted),
                Comparator.comparingInt((Anime one) -> -one.rank).thenComparingInt(one -> -one.startingtime));
    }

    private List<Anime> select(Predicate<Anime> filter, Comparator<Anime> order) {
        List<Anime> list = new ArrayList<>();
        for (Anime one : anime.values()) if (filter.test(one)) list.add(one);
        list.sort(order);
        return list;
    }

    private List<Episode> episodesOf(int aid) {
        List<Episode> list = new ArrayList<>();
        for (Episode episode : episodes.values()) if (episode.aid == aid) list.add(episode);
        list.sort(Comparator.comparingInt(episode -> episode.rank));
        return list;
    }

    private static <T> List<T> page(List<T> list, int page, int size) {
        int from = (Math.max(page, 1) - 1) * size;
        return from >= list.size() ? new ArrayList<>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }

    private static List<String> tags(Anime one) {
        List<String> list = new ArrayList<>();
        for (String tag : one.tag.split(",")) if (!tag.trim().isEmpty()) list.add(tag.trim());
        return list;
    }

    private static int shared(Anime a, Anime b) {
        int count = 0;
        for (String tag : tags(a)) if (tags(b).contains(tag)) count++;
        return count;
    }

    private static Calendar calendar(int seconds) {
        Calendar calendar = Calendar.getInstance(ZONE);
        calendar.setTimeInMillis(seconds * 1000L);
        return calendar;
    }

    private static int secondOfDay(int seconds) {
        Calendar calendar = calendar(seconds);
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60;
    }

    /** The season a start time falls in: its year and first month (1, 4, 7 or 10), e.g. "2026-10". */
    static String season(int seconds) {
        Calendar calendar = calendar(seconds);
        return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) / 3 * 3 + 1);
    }

    private JsonObject panel(String title, List<Anime> list, int size) {
        JsonObject panel = new JsonObject();
        panel.addProperty("title", title);
        panel.add("list", array(list.subList(0, Math.min(size, list.size()))));
        return panel;
    }

    private JsonObject collection(List<Anime> list) {
        JsonObject d = new JsonObject();
        d.add("collection", array(list));
        return d;
    }

    private JsonArray array(List<Anime> list) {
        JsonArray array = new JsonArray();
        for (Anime one : list) array.add(shown(one));
        return array;
    }

    /** The anime with its cover id turned into a link to the stand-in's image route. */
    private JsonObject shown(Anime one) {
        JsonObject json = StandInServer.GSON.toJsonTree(one).getAsJsonObject();
        json.addProperty("cover", store.baseUrl() + "API/Content/image?flag=" + one.cover);
        return json;
    }
}
