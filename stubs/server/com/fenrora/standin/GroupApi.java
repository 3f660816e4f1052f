// Part of the stand-in for the app's backend (see StandInServer), written for tests and local runs.
package com.fenrora.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The OtakuGroup/... endpoints: groups, follows, posts, replies, likes, collects, rewards and post
 * search. Groups, banner ads and a few posts and replies come from the "otakuGroup" seed key.
 */
public final class GroupApi {
    /** The field names are the app's keys (DataModel.OtakuGroupModel, ...). */
    static class Group {
        int id, num, parent, image, rank, status, follow;
        String name, description;
    }

    /** A post; top is 1 in its own group, 2 in the parent group, 3 in all groups. */
    static class Post {
        int id, uid, channel, replynum, likenum, status, mainreplynum, lastreplyuid, lastreplytime,
                nextfloor = 2, reward, rewardcount, viewtime, essence, top;
        String title, content, image = "", updatetime, createtime;
    }

    /** A reply; replyid is the reply it answers, 0 for a floor of the post. */
    static class Reply {
        int id, uid, floor, pid, status, likenum, replyid, replynum;
        String content, createtime;
    }

    static class Reward {
        int id, uid, cid, zb;
        String time;
    }

    static class Ad {
        int id, gid, image, click, rank;
        String name, url;
    }

    private static class Seed {
        List<Group> groups = new ArrayList<>();
        List<Post> posts = new ArrayList<>();
        List<Reply> replies = new ArrayList<>();
        List<Ad> banner = new ArrayList<>();
        List<Ad> postAds = new ArrayList<>();
    }

    private static final int PAGE = 10;
    private static final Pattern IMAGE_FLAG = Pattern.compile("Content/image\\?flag=(\\d+)");
    private static GroupApi current;

    private final Store store;
    private final Map<Integer, Group> groups = new LinkedHashMap<>();
    private final Map<Integer, Post> posts = new LinkedHashMap<>();
    private final Map<Integer, Reply> replies = new LinkedHashMap<>();
    private final List<Ad> banner, postAds;
    private final Map<Integer, Set<Integer>> follows = new HashMap<>();
    private final Map<Integer, List<Integer>> collects = new HashMap<>();
    private final Set<String> likes = new HashSet<>();
    private final List<Reward> rewards = new ArrayList<>();

    private GroupApi(Store store) {
        this.store = store;
        Seed seed = StandInServer.GSON.fromJson(store.seed("otakuGroup"), Seed.class);
        for (Group group : seed.groups) groups.put(group.id, group);
        for (Post post : seed.posts) {
            post.image = imagesOf(post.content);
            posts.put(post.id, post);
        }
        for (Reply reply : seed.replies) {
            replies.put(reply.id, reply);
            Post post = posts.get(reply.pid);
            post.replynum++;
            if (reply.replyid != 0) {
                replies.get(reply.replyid).replynum++;
            } else {
                post.mainreplynum++;
                post.nextfloor = Math.max(post.nextfloor, reply.floor + 1);
            }
        }
        for (Post post : posts.values()) if (groups.containsKey(post.channel)) groups.get(post.channel).num++;
        banner = seed.banner;
        postAds = seed.postAds;
    }

    /** The endpoints' state of the running server, for tests to check. */
    public static GroupApi current() {
        return current;
    }

    static void register(Map<String, StandInServer.Endpoint> endpoints, final Store store) {
        GroupApi api = current = new GroupApi(store);
        endpoints.put("OtakuGroup/getUserVisibleGroup", api::visibleGroups);
        endpoints.put("OtakuGroup/getUserFollowGroup", api::followGroups);
        endpoints.put("OtakuGroup/getAllGroupMostReplyInTime", api::mostReply);
        endpoints.put("OtakuGroup/getGroupListBanner", call -> {
            JsonObject d = new JsonObject();
            d.add("sliderItems", StandInServer.GSON.toJsonTree(api.banner));
            ok(call, d);
        });
        endpoints.put("OtakuGroup/getGroupDetail", api::groupDetail);
        endpoints.put("OtakuGroup/getTopList", api::topList);
        endpoints.put("OtakuGroup/getPostList", api::postList);
        endpoints.put("OtakuGroup/groupFollow", api::follow);
        endpoints.put("OtakuGroup/getPost", api::post);
        endpoints.put("OtakuGroup/getPostReplyList", call -> api.replyList(call, false));
        endpoints.put("OtakuGroup/getChildReplyList", call -> api.replyList(call, true));
        endpoints.put("OtakuGroup/getReply", api::reply);
        endpoints.put("OtakuGroup/postUploadImage", api::uploadImage);
        endpoints.put("OtakuGroup/submitNewPost", api::newPost);
        endpoints.put("OtakuGroup/submitReply", api::submitReply);
        endpoints.put("OtakuGroup/likePost", call -> api.like(call, "p"));
        endpoints.put("OtakuGroup/likeReply", call -> api.like(call, "r"));
        endpoints.put("OtakuGroup/setItemToCollect", api::collect);
        endpoints.put("OtakuGroup/getPostCollect", api::collected);
        endpoints.put("OtakuGroup/userReward", api::reward);
        endpoints.put("OtakuGroup/getPostRewardLog", api::rewardLog);
        endpoints.put("OtakuGroup/searchPost", api::search);
        endpoints.put("OtakuGroup/getPostByUid", api::postsByUid);
        endpoints.put("OtakuGroup/getReplyByUid", api::repliesByUid);
    }

    // ---- test hooks: snapshots in the app's JSON shape ----

    public JsonObject group(int id) {
        synchronized (store) {
            return json(groups.get(id));
        }
    }

    public JsonObject post(int id) {
        synchronized (store) {
            return json(posts.get(id));
        }
    }

    /** Stores a post's image ids as given, blank entries too (",121"), as the live server may hold them. */
    public void setImages(int postId, String image) {
        synchronized (store) {
            posts.get(postId).image = image;
        }
    }

    /** Removes a group while its posts and follows stay: post lists then name no group for them. */
    public void dropGroup(int id) {
        synchronized (store) {
            groups.remove(id);
        }
    }

    /** Posts of a group (0: all), newest first. */
    public List<JsonObject> posts(int groupId) {
        synchronized (store) {
            List<JsonObject> list = new ArrayList<>();
            for (Post post : posts.values()) if (groupId == 0 || post.channel == groupId) list.add(0, json(post));
            return list;
        }
    }

    /** Replies to a post (all floors and child replies) in the order they were made. */
    public List<JsonObject> replies(int postId) {
        synchronized (store) {
            List<JsonObject> list = new ArrayList<>();
            for (Reply reply : replies.values()) if (reply.pid == postId) list.add(json(reply));
            return list;
        }
    }

    public Set<Integer> followedGroups(int uid) {
        synchronized (store) {
            return new LinkedHashSet<>(follows.getOrDefault(uid, new LinkedHashSet<>()));
        }
    }

    /** Makes uid follow the group, as OtakuGroup/groupFollow with index 1 does. */
    public void follow(int uid, int groupId) {
        synchronized (store) {
            if (follows.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(groupId)) groups.get(groupId).follow++;
        }
    }

    public List<Integer> collectedPosts(int uid) {
        synchronized (store) {
            return new ArrayList<>(collects.getOrDefault(uid, new ArrayList<>()));
        }
    }

    public List<JsonObject> rewards(int postId) {
        synchronized (store) {
            List<JsonObject> list = new ArrayList<>();
            for (Reward reward : rewards) if (reward.cid == postId) list.add(json(reward));
            return list;
        }
    }

    // ---- groups ----

    private void visibleGroups(ApiCall call) {
        JsonObject d = groupList(visible());
        d.add("followGroup", StandInServer.GSON.toJsonTree(followed(call)));
        d.addProperty("isFollow", !followed(call).isEmpty());
        ok(call, d);
    }

    private void followGroups(ApiCall call) {
        if (!call.requireUser()) return;
        List<Group> list = new ArrayList<>();
        for (int id : followed(call)) if (groups.containsKey(id)) list.add(groups.get(id));
        JsonObject d = groupList(list);
        d.add("followGroup", StandInServer.GSON.toJsonTree(followed(call)));
        d.addProperty("isFollow", !list.isEmpty());
        ok(call, d);
    }

    private void groupDetail(ApiCall call) {
        Group group = groups.get(call.number("id"));
        if (group == null || group.status < 0) {
            call.fail(0, "圈子不存在");
            return;
        }
        JsonObject d = new JsonObject();
        d.add("group", json(group));
        d.add("userInfo", new JsonObject());
        ok(call, d);
    }

    /** index 1 follows, 0 unfollows; the answer's code is 1 when the group is followed after. */
    private void follow(ApiCall call) {
        if (!call.requireUser()) return;
        Group group = groups.get(call.number("id"));
        if (group == null) {
            call.fail(0, "圈子不存在");
            return;
        }
        Set<Integer> mine = follows.computeIfAbsent(call.user.id, k -> new LinkedHashSet<>());
        if (call.number("index") == 1) {
            if (mine.add(group.id)) group.follow++;
            call.code = 1;
        } else {
            if (mine.remove(group.id)) group.follow--;
            call.code = 0;
        }
    }

    // ---- post lists ----

    /** index 1: posts of the followed groups only; otherwise all groups. Most replies first. */
    private void mostReply(ApiCall call) {
        boolean followedOnly = call.number("index") == 1;
        if (followedOnly && !call.requireUser()) return;
        Set<Integer> mine = followedOnly ? followed(call) : null;
        List<Post> list = select(post -> mine == null || mine.contains(post.channel),
                Comparator.comparingInt((Post post) -> -post.replynum).thenComparingInt(post -> -post.lastreplytime));
        postPage(call, list, call.number("page"), PAGE, call.number("page") <= 1 ? postAds : null);
    }

    private void postList(ApiCall call) {
        int gid = call.number("gid");
        boolean essence = call.d.has("essence") && call.d.get("essence").getAsBoolean();
        postPage(call, select(post -> post.channel == gid && (!essence || post.essence > 0), byLastReply()), call.number("page"), PAGE, null);
    }

    private void topList(ApiCall call) {
        Group group = groups.get(call.number("id"));
        if (group == null) {
            call.fail(0, "圈子不存在");
            return;
        }
        List<Post> all = select(post -> post.top == 3, byLastReply());
        List<Post> parent = select(post -> post.top == 2 && group.parent != 0 && post.channel == group.parent, byLastReply());
        List<Post> self = select(post -> post.top == 1 && post.channel == group.id, byLastReply());
        List<Post> every = new ArrayList<>(all);
        every.addAll(parent);
        every.addAll(self);
        JsonObject d = postListJson(new ArrayList<>(), every, null);
        d.add("allTop", StandInServer.GSON.toJsonTree(all));
        d.add("parentTop", StandInServer.GSON.toJsonTree(parent));
        d.add("selfTop", StandInServer.GSON.toJsonTree(self));
        ok(call, d);
    }

    private void collected(ApiCall call) {
        if (!call.requireUser()) return;
        List<Post> list = new ArrayList<>();
        for (int id : collects.getOrDefault(call.user.id, new ArrayList<>())) if (visible(posts.get(id))) list.add(posts.get(id));
        postPage(call, list, call.number("page"), PAGE, null);
    }

    /** order 0: title matches first, then the latest replied; order 1: most replies first. */
    private void search(ApiCall call) {
        String text = call.text("searchText");
        if (text == null || text.trim().isEmpty()) {
            call.fail(0, "请输入搜索内容");
            return;
        }
        String word = text.trim().toLowerCase(Locale.ROOT);
        Comparator<Post> order = call.number("order") == 1
                ? Comparator.comparingInt((Post post) -> -post.replynum).thenComparingInt(post -> -post.id)
                : Comparator.comparingInt((Post post) -> plain(post.title).toLowerCase(Locale.ROOT).contains(word) ? 0 : 1).thenComparing(byLastReply());
        postPage(call, select(post -> (plain(post.title) + " " + plain(post.content)).toLowerCase(Locale.ROOT).contains(word), order),
                call.number("page"), PAGE, null);
    }

    private void postsByUid(ApiCall call) {
        int uid = call.number("id");
        boolean hidden = AccountApi.hidesPosts(uid) && (call.user == null || call.user.id != uid);
        postPage(call, select(post -> post.uid == uid && !hidden, Comparator.comparingInt((Post post) -> -post.id)), call.number("page"), 15, null);
    }

    private void repliesByUid(ApiCall call) {
        int uid = call.number("id");
        List<Reply> mine = new ArrayList<>();
        for (Reply reply : replies.values()) if (reply.uid == uid && visible(posts.get(reply.pid))) mine.add(0, reply);
        List<Reply> page = page(mine, call.number("page"), 15);
        if (page.isEmpty()) {
            call.code = 1;
            return;
        }
        JsonObject postMap = new JsonObject(), groupMap = new JsonObject(), replyMap = new JsonObject();
        for (Reply reply : page) {
            Post post = posts.get(reply.pid);
            postMap.add(String.valueOf(post.id), json(post));
            if (groups.containsKey(post.channel)) groupMap.add(String.valueOf(post.channel), json(groups.get(post.channel)));
            if (replies.containsKey(reply.replyid)) replyMap.add(String.valueOf(reply.replyid), json(replies.get(reply.replyid)));
        }
        JsonObject d = new JsonObject();
        d.add("group", groupMap);
        d.add("post", postMap);
        d.add("reply", replyMap);
        d.add("userReply", StandInServer.GSON.toJsonTree(page));
        ok(call, d);
    }

    // ---- one post, replies ----

    private void post(ApiCall call) {
        Post post = posts.get(call.number("id"));
        if (!visible(post)) {
            call.fail(0, "帖子不存在");
            return;
        }
        post.viewtime++;
        int uid = call.user == null ? 0 : call.user.id;
        JsonObject d = new JsonObject();
        d.add("post", json(post));
        d.addProperty("collect", collects.getOrDefault(uid, new ArrayList<>()).contains(post.id) ? 1 : 0);
        d.add("group", json(groups.get(post.channel)));
        d.addProperty("isLike", likes.contains("p" + uid + ":" + post.id));
        d.addProperty("isManager", false);
        d.add("userInfo", userJson(post.uid));
        List<Reward> list = new ArrayList<>();
        for (Reward reward : rewards) if (reward.cid == post.id) list.add(0, reward);
        d.add("rewardList", StandInServer.GSON.toJsonTree(list));
        d.add("rewardUserInfo", users(list, reward -> reward.uid));
        List<Reply> hot = new ArrayList<>();
        for (Reply reply : replies.values()) if (reply.pid == post.id && reply.replyid == 0 && reply.likenum > 0) hot.add(reply);
        hot.sort(Comparator.comparingInt((Reply reply) -> -reply.likenum));
        hot = hot.subList(0, Math.min(3, hot.size()));
        d.add("hotReply", StandInServer.GSON.toJsonTree(hot));
        d.add("hotReplyUserInfo", users(hot, reply -> reply.uid));
        d.add("hotReplyLike", likedReplies(uid, hot));
        ok(call, d);
    }

    /** The floors of a post (id = post id) or the child replies of a reply (id = reply id), after index. */
    private void replyList(ApiCall call, boolean children) {
        int id = call.number("id"), after = call.number("index");
        if (children ? !replies.containsKey(id) : !visible(posts.get(id))) {
            call.fail(0, children ? "回复不存在" : "帖子不存在");
            return;
        }
        List<Reply> list = new ArrayList<>();
        for (Reply reply : replies.values()) {
            if (reply.id > after && (children ? reply.replyid == id : reply.pid == id && reply.replyid == 0)) list.add(reply);
        }
        list = list.subList(0, Math.min(20, list.size()));
        if (list.isEmpty()) {
            call.code = 1;
            return;
        }
        JsonArray array = new JsonArray();
        List<Reply> withChildren = new ArrayList<>(list);
        for (Reply reply : list) {
            JsonObject row = json(reply);
            JsonArray childArray = new JsonArray();
            if (!children) {
                for (Reply child : replies.values()) {
                    if (child.replyid == reply.id && childArray.size() < 3) {
                        childArray.add(json(child));
                        withChildren.add(child);
                    }
                }
            }
            row.add("childReply", childArray);
            array.add(row);
        }
        JsonObject d = new JsonObject();
        d.add("reply", array);
        d.add("userInfo", users(withChildren, reply -> reply.uid));
        d.add("replyLike", likedReplies(call.user == null ? 0 : call.user.id, list));
        d.add("replyAd", new JsonArray());
        ok(call, d);
    }

    private void reply(ApiCall call) {
        Reply reply = replies.get(call.number("id"));
        if (reply == null || !visible(posts.get(reply.pid))) {
            call.fail(0, "回复不存在");
            return;
        }
        JsonObject d = new JsonObject();
        d.add("reply", json(reply));
        d.add("userInfo", userJson(reply.uid));
        d.addProperty("isLike", call.user != null && likes.contains("r" + call.user.id + ":" + reply.id));
        d.addProperty("isManager", false);
        ok(call, d);
    }

    // ---- writing ----

    private void uploadImage(ApiCall call) {
        if (!call.requireUser()) return;
        byte[] image = call.files.get("image");
        if (image == null || image.length == 0) {
            call.fail(0, "没有收到图片");
            return;
        }
        BufferedImage picture;
        try {
            picture = ImageIO.read(new ByteArrayInputStream(image));
        } catch (IOException e) {
            picture = null;
        }
        if (picture == null) {
            call.fail(0, "图片格式错误");
            return;
        }
        Store.Image stored = store.addImage(picture.getWidth(), picture.getHeight(), "#FFFFFF");
        stored.data = image;
        JsonObject d = new JsonObject();
        d.addProperty("imageId", Integer.parseInt(stored.id));
        ok(call, d);
    }

    /** Code 1: the title is missing; code 2: the content is missing. */
    private void newPost(ApiCall call) {
        if (!call.requireUser()) return;
        Group group = groups.get(call.number("groupId"));
        String title = call.text("title"), content = call.text("content");
        if (group == null || group.status < 0) {
            call.fail(0, "请选择圈子");
        } else if (title == null || title.trim().isEmpty()) {
            call.fail(1, "标题不能为空");
        } else if (isBlank(content)) {
            call.fail(2, "内容不能为空");
        } else {
            Post post = new Post();
            post.id = nextId(posts.keySet());
            post.uid = post.lastreplyuid = call.user.id;
            post.channel = group.id;
            post.title = escape(title.trim());
            post.content = content;
            post.image = imagesOf(content);
            post.createtime = post.updatetime = now();
            post.lastreplytime = (int) (System.currentTimeMillis() / 1000);
            posts.put(post.id, post);
            group.num++;
            call.message = "发表成功";
            JsonObject d = new JsonObject();
            d.addProperty("id", post.id);
            ok(call, d);
        }
    }

    /** replyId 0 adds a floor to the post; otherwise a child reply to that reply. Code 2: no content. */
    private void submitReply(ApiCall call) {
        if (!call.requireUser()) return;
        int replyId = call.number("replyId");
        Reply parent = replies.get(replyId);
        // A reply opened from a link knows only its own id (pid 0): the post is the one it belongs to.
        Post post = posts.get(call.number("pid") == 0 && parent != null ? parent.pid : call.number("pid"));
        String content = call.text("content");
        if (!visible(post)) {
            call.fail(0, "帖子不存在");
        } else if (replyId != 0 && (parent == null || parent.pid != post.id)) {
            call.fail(0, "回复不存在");
        } else if (isBlank(content)) {
            call.fail(2, "内容不能为空");
        } else {
            Reply reply = new Reply();
            reply.id = nextId(replies.keySet());
            reply.uid = call.user.id;
            reply.pid = post.id;
            reply.replyid = replyId;
            reply.content = content;
            reply.createtime = now();
            if (parent != null) {
                parent.replynum++;
            } else {
                reply.floor = post.nextfloor++;
                post.mainreplynum++;
            }
            replies.put(reply.id, reply);
            post.replynum++;
            post.lastreplyuid = call.user.id;
            post.lastreplytime = (int) (System.currentTimeMillis() / 1000);
            call.message = "回复成功";
            JsonObject d = new JsonObject();
            d.addProperty("id", reply.id);
            ok(call, d);
        }
    }

    /** kind "p" likes a post, "r" a reply; each user likes each once. */
    private void like(ApiCall call, String kind) {
        if (!call.requireUser()) return;
        int id = call.number("id");
        Post post = kind.equals("p") ? posts.get(id) : null;
        Reply reply = kind.equals("r") ? replies.get(id) : null;
        if (post == null && reply == null) {
            call.fail(0, "内容不存在");
        } else if (!likes.add(kind + call.user.id + ":" + id)) {
            call.fail(0, "已经赞过了");
        } else {
            if (post != null) post.likenum++;
            else reply.likenum++;
            call.code = 0;
        }
    }

    /** index is the state the app shows (1 collected); the answer's code is the new state. */
    private void collect(ApiCall call) {
        if (!call.requireUser()) return;
        Post post = posts.get(call.number("id"));
        if (!visible(post)) {
            call.fail(0, "帖子不存在");
            return;
        }
        List<Integer> mine = collects.computeIfAbsent(call.user.id, k -> new ArrayList<>());
        mine.remove((Integer) post.id);
        if (call.number("index") > 0) {
            call.code = 0;
            call.message = "已取消收藏";
        } else {
            mine.add(0, post.id);
            call.code = 1;
            call.message = "收藏成功";
        }
    }

    /** Moves index zb from the signed-in user to the author of post id. */
    private void reward(ApiCall call) {
        if (!call.requireUser()) return;
        Post post = posts.get(call.number("id"));
        int amount = call.number("index");
        if (!visible(post)) {
            call.fail(0, "帖子不存在");
        } else if (amount <= 0) {
            call.fail(0, "打赏数量必须大于0");
        } else if (!store.moveZb(call.user.id, post.uid, amount)) {
            call.fail(0, "注币不足");
        } else {
            Reward reward = new Reward();
            reward.id = rewards.size() + 1;
            reward.uid = call.user.id;
            reward.cid = post.id;
            reward.zb = amount;
            reward.time = now();
            rewards.add(reward);
            WalletApi.addZbLog(call.user.id, -amount, "打赏帖子 #" + post.id);
            WalletApi.addZbLog(post.uid, amount, "帖子 #" + post.id + " 获得打赏");
            post.reward += amount;
            post.rewardcount++;
            call.message = "打赏成功";
            call.code = 0;
        }
    }

    private void rewardLog(ApiCall call) {
        List<Reward> list = new ArrayList<>();
        for (Reward reward : rewards) if (reward.cid == call.number("id")) list.add(0, reward);
        list = page(list, call.number("page"), PAGE);
        if (list.isEmpty()) {
            call.code = 1;
            return;
        }
        JsonObject d = new JsonObject();
        d.add("collection", StandInServer.GSON.toJsonTree(list));
        d.add("userInfo", users(list, reward -> reward.uid));
        ok(call, d);
    }

    // ---- helpers ----

    /** A successful answer with code 0: the app's lists read code 1 as "nothing more". */
    static void ok(ApiCall call, Object d) {
        call.code = 0;
        call.ok(d);
    }

    private Set<Integer> followed(ApiCall call) {
        return call.user == null ? new LinkedHashSet<>() : follows.getOrDefault(call.user.id, new LinkedHashSet<>());
    }

    private List<Group> visible() {
        List<Group> list = new ArrayList<>();
        for (Group group : groups.values()) if (group.status >= 0) list.add(group);
        list.sort(Comparator.comparingInt(group -> group.rank));
        return list;
    }

    private boolean visible(Post post) {
        return post != null && post.status >= 0;
    }

    private List<Post> select(Predicate<Post> filter, Comparator<Post> order) {
        List<Post> list = new ArrayList<>();
        for (Post post : posts.values()) if (visible(post) && filter.test(post)) list.add(post);
        list.sort(order);
        return list;
    }

    private static Comparator<Post> byLastReply() {
        return Comparator.comparingInt((Post post) -> -post.lastreplytime).thenComparingInt(post -> -post.id);
    }

    private static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.max(0, (Math.max(page, 1) - 1) * size);
        return from >= list.size() ? new ArrayList<>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }

    /** One page of posts as OtakuGroupPostListModel; an empty page answers code 1. */
    private void postPage(ApiCall call, List<Post> list, int page, int size, List<Ad> ads) {
        List<Post> shown = page(list, page, size);
        if (shown.isEmpty()) {
            call.code = 1;
            return;
        }
        ok(call, postListJson(shown, shown, ads));
    }

    private JsonObject postListJson(List<Post> shown, List<Post> related, List<Ad> ads) {
        JsonObject d = new JsonObject();
        d.add("post", StandInServer.GSON.toJsonTree(shown));
        d.add("postAd", StandInServer.GSON.toJsonTree(ads == null ? new ArrayList<>() : ads));
        JsonObject groupMap = new JsonObject();
        for (Post post : related) if (groups.containsKey(post.channel)) groupMap.add(String.valueOf(post.channel), json(groups.get(post.channel)));
        d.add("group", groupMap);
        d.add("userInfo", users(related, post -> post.uid));
        return d;
    }

    private JsonObject groupList(List<Group> list) {
        JsonObject d = new JsonObject();
        d.add("collection", StandInServer.GSON.toJsonTree(list));
        return d;
    }

    private <T> JsonObject users(List<T> list, ToIntFunction<T> uid) {
        JsonObject map = new JsonObject();
        for (T item : list) {
            User user = store.user(uid.applyAsInt(item));
            if (user != null) map.add(String.valueOf(user.id), user.view(StandInServer.GSON));
        }
        return map;
    }

    private JsonElement userJson(int uid) {
        User user = store.user(uid);
        return user == null ? User.empty() : user.view(StandInServer.GSON);
    }

    private JsonArray likedReplies(int uid, List<Reply> list) {
        JsonArray array = new JsonArray();
        for (Reply reply : list) if (likes.contains("r" + uid + ":" + reply.id)) array.add(reply.id);
        return array;
    }

    private static JsonObject json(Object value) {
        return value == null ? null : StandInServer.GSON.toJsonTree(value).getAsJsonObject();
    }

    private static int nextId(Set<Integer> ids) {
        int max = 0;
        for (int id : ids) max = Math.max(max, id);
        return max + 1;
    }

    /** The ids of the images a content names (img src="/Content/image?flag=ID"), comma-separated. */
    static String imagesOf(String content) {
        List<String> ids = new ArrayList<>();
        Matcher matcher = IMAGE_FLAG.matcher(content == null ? "" : content);
        while (matcher.find()) ids.add(matcher.group(1));
        return String.join(",", ids);
    }

    /** The text of HTML content without tags and entities for spaces. */
    static String plain(String html) {
        return html == null ? "" : html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim();
    }

    private static boolean isBlank(String content) {
        return plain(content).isEmpty() && !(content != null && content.contains("<img"));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return format.format(new Date());
    }
}
