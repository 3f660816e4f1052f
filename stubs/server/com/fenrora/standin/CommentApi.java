// Part of the stand-in for the app's backend (see StandInServer), written for tests and local runs.
package com.fenrora.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Item/... endpoints for item comments, child replies, likes and rewards, with their state,
 * seeded from the "itemComments" key of seed.json. A comment with replyid 0 is a top-level comment;
 * a reply keeps the id it answers in replyid and its top-level comment in root.
 */
public final class CommentApi {
    /** A comment: the app's ItemCommentModel keys; root, likers and the real author of an anonymous one are not sent. */
    public static class Comment {
        public int id, star, floor, uid, replyid, status = 1, replynum, anonymous, likenum, reward, rewardcount;
        public String content, images = "", trade = "0", itemid, updatetime, createtime;
        transient int root;
        transient List<Integer> likes = new ArrayList<>();
    }

    /** A reward, with the app's RewardModel keys (uid is the giver, cid the comment). */
    public static class Reward {
        public int id, uid, cid, zb;
        public String time;
    }

    private final ItemApi items;
    private final Store store;
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    private final List<Reward> rewards = new ArrayList<>();
    private int nextId = 1;

    private CommentApi(ItemApi items) {
        this.items = items;
        this.store = items.store;
        JsonElement seed = store.seed("itemComments");
        if (seed != null) {
            for (JsonElement element : seed.getAsJsonArray()) add(ItemApi.SEED_GSON.fromJson(element, Comment.class));
        }
    }

    static CommentApi register(Map<String, StandInServer.Endpoint> endpoints, ItemApi items) {
        CommentApi api = new CommentApi(items);
        endpoints.put("Item/getItemCommentList", api::list);
        endpoints.put("Item/getItemHotComment", api::hot);
        endpoints.put("Item/getItemCommentBlock", api::block);
        endpoints.put("Item/getItemComment", api::comment);
        endpoints.put("Item/getChildReply", api::childReplies);
        endpoints.put("Item/commentUploadImage", api::uploadImage);
        endpoints.put("Item/submitNewComment", api::submit);
        endpoints.put("Item/likeComment", api::like);
        endpoints.put("Item/userReward", api::reward);
        endpoints.put("Item/getItemCommentRewardLog", api::rewardLog);
        return api;
    }

    // ---- test hooks ----

    public Comment comment(int id) {
        synchronized (store) {
            return comments.get(id);
        }
    }

    /** All comments and replies on the item, oldest first. */
    public List<Comment> commentsOf(String itemId) {
        synchronized (store) {
            List<Comment> list = new ArrayList<>();
            for (Comment comment : comments.values()) if (comment.itemid.equals(itemId)) list.add(comment);
            return list;
        }
    }

    public List<Reward> rewards() {
        synchronized (store) {
            return new ArrayList<>(rewards);
        }
    }

    // ---- endpoints ----

    /** Top-level comments, newest first, after the comment id in index (0: from the newest). */
    private void list(ApiCall call) {
        List<Comment> page = new ArrayList<>();
        int index = call.number("index");
        for (Comment comment : topLevel(call.text("itemId"))) {
            if (index > 0 && comment.id >= index) continue;
            if (call.number("onlyImage") == 1 && comment.images.isEmpty()) continue;
            if (call.number("onlyBought") == 1 && !comment.trade.equals("1")) continue;
            if (page.size() < ItemApi.PAGE_SIZE) page.add(comment);
        }
        ItemApi.pageAnswer(call, listData(page, call.user, "list", "userInfo", "commentLike"), "list");
    }

    /** Up to three top-level comments with the most likes. */
    private void hot(ApiCall call) {
        List<Comment> liked = new ArrayList<>();
        for (Comment comment : topLevel(call.text("itemId"))) if (comment.likenum > 0) liked.add(comment);
        liked.sort(Comparator.comparingInt((Comment comment) -> comment.likenum).reversed());
        ItemApi.ok(call, listData(liked.subList(0, Math.min(3, liked.size())), call.user, "hotComment", "hotCommentUserInfo", "hotCommentLike"));
    }

    /** One top-level comment (index) again, as a one-entry list. */
    private void block(ApiCall call) {
        Comment comment = comments.get(call.number("index"));
        if (comment == null || comment.replyid != 0 || !comment.itemid.equals(call.text("itemId"))) {
            call.fail(0, "评论不存在");
            return;
        }
        List<Comment> one = new ArrayList<>();
        one.add(comment);
        ItemApi.ok(call, listData(one, call.user, "list", "userInfo", "commentLike"));
    }

    private void comment(ApiCall call) {
        Comment comment = comments.get(call.number("id"));
        if (comment == null) {
            call.fail(0, "评论不存在");
            return;
        }
        JsonObject data = new JsonObject();
        data.add("comment", shown(comment));
        data.add("userInfo", comment.anonymous == 1 ? User.empty() : author(comment.uid));
        data.addProperty("isLike", call.user != null && comment.likes.contains(call.user.id));
        ItemApi.ok(call, data);
    }

    /** Replies under a top-level comment, oldest first, after the reply id in index. */
    private void childReplies(ApiCall call) {
        List<Comment> page = new ArrayList<>();
        for (Comment reply : replies(call.number("id"))) {
            if (reply.id > call.number("index") && page.size() < ItemApi.PAGE_SIZE) page.add(reply);
        }
        ItemApi.pageAnswer(call, listData(page, call.user, "list", "userInfo", "commentLike"), "list");
    }

    private void uploadImage(ApiCall call) throws java.io.IOException {
        if (!call.requireUser()) return;
        byte[] file = call.files.get("image");
        if (file == null || file.length == 0) {
            call.fail(0, "没有收到图片");
            return;
        }
        java.awt.image.BufferedImage picture = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(file));
        Store.Image image = store.addImage(picture == null ? 0 : picture.getWidth(), picture == null ? 0 : picture.getHeight(), "#000000");
        image.data = file;
        JsonObject data = new JsonObject();
        data.addProperty("imageId", Integer.parseInt(image.id));
        ItemApi.ok(call, data);
    }

    /** A new top-level comment (replyId 0) or a reply to a comment or reply of the same item. */
    private void submit(ApiCall call) {
        if (!call.requireUser()) return;
        ItemApi.Item item = items.byItemId(call.text("itemId"));
        Comment target = comments.get(call.number("replyId"));
        String content = ItemApi.trimmed(call.text("content"));
        if (item == null) {
            call.fail(0, "商品不存在");
        } else if (call.number("replyId") != 0 && (target == null || !target.itemid.equals(item.itemid))) {
            call.fail(0, "回复的评论不存在");
        } else if (content.replaceAll("<(?!img)[^>]*>", "").replace("&nbsp;", "").trim().isEmpty()) {
            call.fail(0, "评论内容不能为空");
        } else {
            Comment comment = new Comment();
            comment.uid = call.user.id;
            comment.itemid = item.itemid;
            comment.replyid = target == null ? 0 : target.id;
            comment.anonymous = target == null && call.d.has("anonymous") && call.d.get("anonymous").getAsBoolean() ? 1 : 0;
            comment.content = content;
            List<String> images = new ArrayList<>();
            for (String id : ItemApi.trimmed(call.text("images")).split(",")) if (store.image(id.trim()) != null) images.add(id.trim());
            comment.images = String.join(",", images);
            comment.createtime = comment.updatetime = ItemApi.now();
            add(comment);
            call.ok(null);
            call.code = 0;
            call.message = "发表成功";
        }
    }

    private void like(ApiCall call) {
        if (!call.requireUser()) return;
        Comment comment = comments.get(call.number("id"));
        if (comment == null) {
            call.fail(0, "评论不存在");
        } else if (comment.likes.contains(call.user.id)) {
            call.fail(0, "已经赞过了");
        } else {
            comment.likes.add(call.user.id);
            comment.likenum = comment.likes.size();
            ItemApi.ok(call, null);
        }
    }

    /** id: the comment, index: the zb to give its author. */
    private void reward(ApiCall call) {
        if (!call.requireUser()) return;
        Comment comment = comments.get(call.number("id"));
        int amount = call.number("index");
        if (comment == null) {
            call.fail(0, "评论不存在");
        } else if (amount <= 0) {
            call.fail(0, "打赏数额必须大于0");
        } else if (comment.uid == call.user.id) {
            call.fail(0, "不能打赏自己");
        } else if (!store.moveZb(call.user.id, comment.uid, amount)) {
            call.fail(0, "ZB不足");
        } else {
            Reward reward = new Reward();
            reward.id = rewards.size() + 1;
            reward.uid = call.user.id;
            reward.cid = comment.id;
            reward.zb = amount;
            reward.time = ItemApi.now();
            rewards.add(reward);
            WalletApi.addZbLog(call.user.id, -amount, "打赏评论 #" + comment.id);
            WalletApi.addZbLog(comment.uid, amount, "评论 #" + comment.id + " 获得打赏");
            comment.reward += amount;
            comment.rewardcount++;
            call.ok(null);
            call.code = 0;
            call.message = "打赏成功";
        }
    }

    /** The comment's rewards, newest first, by page. */
    private void rewardLog(ApiCall call) {
        List<Reward> all = rewardsOf(call.number("id"));
        List<Reward> page = ItemApi.page(all, call.number("page"));
        JsonObject users = new JsonObject();
        for (Reward reward : page) users.add(String.valueOf(reward.uid), author(reward.uid));
        JsonObject data = new JsonObject();
        data.add("collection", StandInServer.GSON.toJsonTree(page));
        data.add("userInfo", users);
        ItemApi.pageAnswer(call, data, "collection");
    }

    // ---- helpers ----

    /** Files a comment, seeded or new: ids, floors and the counts on its item and top-level comment. */
    private void add(Comment comment) {
        if (comment.id == 0) comment.id = nextId;
        nextId = Math.max(nextId, comment.id + 1);
        ItemApi.Item item = items.byItemId(comment.itemid);
        Comment target = comments.get(comment.replyid);
        comment.root = target == null ? 0 : target.root == 0 ? target.id : target.root;
        comment.likenum = comment.likes.size();
        if (comment.updatetime == null) comment.updatetime = comment.createtime;
        comment.trade = items.bought(comment.uid, comment.itemid) ? "1" : comment.trade;
        if (comment.root == 0) {
            comment.floor = item.nextfloor++;
            item.maincommentnum++;
        } else {
            Comment root = comments.get(comment.root);
            comment.floor = ++root.replynum;
        }
        item.commentnum++;
        item.lastcommenttime = Math.max(item.lastcommenttime, seconds(comment.createtime));
        comments.put(comment.id, comment);
    }

    private static int seconds(String time) {
        try {
            return (int) java.time.LocalDateTime.parse(time.replace(' ', 'T')).atZone(AccountApi.ZONE).toEpochSecond();
        } catch (RuntimeException e) {
            return (int) (System.currentTimeMillis() / 1000);
        }
    }

    private List<Comment> topLevel(String itemId) {
        List<Comment> list = new ArrayList<>();
        for (Comment comment : comments.values()) {
            if (comment.root == 0 && comment.itemid.equals(itemId)) list.add(0, comment);
        }
        return list;
    }

    private List<Comment> replies(int root) {
        List<Comment> list = new ArrayList<>();
        for (Comment comment : comments.values()) if (comment.root == root && root != 0) list.add(comment);
        return list;
    }

    private List<Reward> rewardsOf(int cid) {
        List<Reward> list = new ArrayList<>();
        for (Reward reward : rewards) if (reward.cid == cid) list.add(0, reward);
        return list;
    }

    /** The comments with up to three replies each, their authors and the ones the user liked. */
    private JsonObject listData(List<Comment> list, User user, String listKey, String usersKey, String likesKey) {
        JsonArray shown = new JsonArray();
        JsonObject users = new JsonObject();
        JsonArray liked = new JsonArray();
        for (Comment comment : list) {
            JsonObject json = shown(comment);
            List<Comment> children = replies(comment.root == 0 ? comment.id : -1);
            List<Comment> related = new ArrayList<>(children.subList(0, Math.min(3, children.size())));
            JsonArray inline = new JsonArray();
            for (Comment child : related) inline.add(shown(child));
            if (comment.root == 0) json.add("childReply", inline);
            shown.add(json);
            related.add(comment);
            for (Comment one : related) {
                if (one.anonymous != 1) users.add(String.valueOf(one.uid), author(one.uid));
                if (user != null && one.likes.contains(user.id)) liked.add(one.id);
            }
        }
        JsonObject data = new JsonObject();
        data.add(listKey, shown);
        data.add(usersKey, users);
        data.add(likesKey, liked);
        return data;
    }

    /** The comment as the app receives it: an anonymous one names no author; its last rewards. */
    private JsonObject shown(Comment comment) {
        JsonObject json = StandInServer.GSON.toJsonTree(comment).getAsJsonObject();
        if (comment.anonymous == 1) json.addProperty("uid", 0);
        List<Reward> last = rewardsOf(comment.id);
        json.add("rewardList", StandInServer.GSON.toJsonTree(last.subList(0, Math.min(5, last.size()))));
        return json;
    }

    /** Another user as comments show them: no phone, email or QQ id. */
    private JsonObject author(int uid) {
        User user = store.user(uid);
        if (user == null) return User.empty();
        JsonObject json = user.view(StandInServer.GSON);
        json.remove("phone");
        json.remove("email");
        json.remove("qqopenid");
        return json;
    }
}
