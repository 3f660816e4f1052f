// Part of the stand-in for the app's backend (see StandInServer), written for tests and local runs.
package com.fenrora.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.fenrora.standin.AccountApi.answer;
import static com.fenrora.standin.AccountApi.num;
import static com.fenrora.standin.AccountApi.obj;
import static com.fenrora.standin.AccountApi.page;
import static com.fenrora.standin.AccountApi.rows;

/** Users' home pages, following and private messages (a user's posts and replies are GroupApi's). */
public final class SocialApi {
    private static SocialApi current;

    /** A conversation between users a and b (a may be 0, the system); hidden lists who hid it. */
    static class Conversation {
        int id, a, b;
        final Set<Integer> hidden = new HashSet<>();
        final List<JsonObject> messages = new ArrayList<>();

        int other(int uid) {
            return uid == a ? b : a;
        }
    }

    private final Store store;
    /** Follows in the order made: {follower, followed}. */
    private final List<int[]> follows = new ArrayList<>();
    private final List<Conversation> conversations = new ArrayList<>();
    private int messageId;

    private SocialApi(Store store, JsonObject seed) {
        this.store = store;
        for (JsonObject row : rows(seed, "conversations")) {
            Conversation conversation = new Conversation();
            conversation.id = num(row, "id");
            conversation.a = num(row, "a");
            conversation.b = num(row, "b");
            for (JsonElement message : row.getAsJsonArray("messages")) {
                JsonObject json = message.getAsJsonObject();
                json.addProperty("id", ++messageId);
                json.addProperty("cid", conversation.id);
                conversation.messages.add(json);
            }
            conversations.add(conversation);
        }
    }

    /** Test hook: the messages between the two users (uid 0: the system), oldest first. */
    public static List<JsonObject> messages(int uid, int other) {
        synchronized (current.store) {
            List<JsonObject> list = new ArrayList<>();
            for (Conversation conversation : current.conversations) {
                if (conversation.other(uid) == other && (conversation.a == uid || conversation.b == uid)) {
                    for (JsonObject message : conversation.messages) list.add(message.deepCopy());
                }
            }
            return list;
        }
    }

    /** Test hook: whether follower follows followed. */
    public static boolean isFollowing(int follower, int followed) {
        synchronized (current.store) {
            return current.follows(follower, followed);
        }
    }

    /** Messages sent to uid that uid has not read, in the conversations uid has not hidden. */
    static int unread(int uid) {
        int count = 0;
        for (Conversation conversation : current.conversations) {
            if ((conversation.a == uid || conversation.b == uid) && !conversation.hidden.contains(uid)) count += unread(conversation, uid);
        }
        return count;
    }

    static void register(Map<String, StandInServer.Endpoint> endpoints, final Store store, JsonObject seed) {
        final SocialApi api = current = new SocialApi(store, seed);
        endpoints.put("User/getUser", call -> {
            User user = store.user(call.number("id"));
            if (user == null) {
                call.fail(0, "用户不存在");
                return;
            }
            AccountApi.Extra extra = AccountApi.extra(user.id);
            answer(call, 0, obj("userInfo", call.user == user ? AccountApi.self(user) : user.view(StandInServer.GSON),
                    "userDetail", obj("id", user.id, "sex", extra.sex, "introduce", extra.introduce),
                    "isFollowed", call.user != null && api.follows(call.user.id, user.id)));
        });
        endpoints.put("User/follow", call -> {
            if (!call.requireUser()) return;
            User user = store.user(call.number("id"));
            if (user == null || user == call.user) {
                call.fail(0, user == null ? "用户不存在" : "不能关注自己");
                return;
            }
            boolean following = api.follows(call.user.id, user.id);
            if (call.number("index") == 1 && !following) {
                api.follows.add(new int[] {call.user.id, user.id});
                call.user.follownum++;
                user.fansnum++;
            } else if (call.number("index") == 0 && following) {
                api.follows.removeIf(f -> f[0] == call.user.id && f[1] == user.id);
                call.user.follownum--;
                user.fansnum--;
            }
            answer(call, api.follows(call.user.id, user.id) ? 1 : 0, null);
        });
        endpoints.put("User/getFollowList", call -> api.people(call, 0));
        endpoints.put("User/getFansList", call -> api.people(call, 1));
        endpoints.put("User/createMessageSession", call -> {
            if (!call.requireUser() || !api.checkPartner(call)) return;
            Conversation conversation = api.conversation(call.user.id, call.number("id"));
            conversation.hidden.remove(call.user.id);
            answer(call, conversation.id, null);
        });
        endpoints.put("User/sendMessage", call -> {
            if (!call.requireUser() || !api.checkPartner(call)) return;
            String content = call.text("content");
            if (content == null || content.replaceAll("<[^>]*>|&nbsp;|\\s", "").isEmpty()) {
                call.fail(1, "内容不能为空");
                return;
            }
            Conversation conversation = api.conversation(call.user.id, call.number("id"));
            conversation.messages.add(obj("id", ++api.messageId, "cid", conversation.id, "uid", call.user.id, "isread", 0,
                    "posttime", AccountApi.now(), "content", content));
            conversation.hidden.clear();
            answer(call, 0, null);
        });
        endpoints.put("User/getMessageSession", call -> {
            if (!call.requireUser()) return;
            int uid = call.user.id;
            List<Conversation> mine = new ArrayList<>();
            for (Conversation conversation : api.conversations) {
                if ((conversation.a == uid || conversation.b == uid) && !conversation.hidden.contains(uid) && !conversation.messages.isEmpty()) {
                    mine.add(conversation);
                }
            }
            mine.sort((x, y) -> num(last(y), "id") - num(last(x), "id"));
            List<JsonObject> collection = new ArrayList<>();
            JsonObject userInfo = new JsonObject();
            for (Conversation conversation : page(call, mine, 10)) {
                JsonObject last = last(conversation);
                int other = conversation.other(uid);
                collection.add(obj("id", conversation.id, "uid", other, "lastuid", num(last, "uid"), "unread", unread(conversation, uid),
                        "status", 1, "lasttime", last.get("posttime").getAsString(), "lastcontent", last.get("content").getAsString()));
                userInfo.add(String.valueOf(other), api.view(other));
            }
            answer(call, collection.isEmpty() ? 1 : 0, obj("collection", collection, "userInfo", userInfo));
        });
        endpoints.put("User/hideMessageSession", call -> {
            if (!call.requireUser()) return;
            Conversation conversation = api.mine(call);
            if (conversation == null) return;
            conversation.hidden.add(call.user.id);
            answer(call, 0, null);
        });
        endpoints.put("User/getMessageContent", call -> {
            if (!call.requireUser()) return;
            Conversation conversation = api.mine(call);
            if (conversation == null) return;
            List<JsonObject> collection = new ArrayList<>();
            for (int i = conversation.messages.size() - 1; i >= 0 && collection.size() < 10; i--) {
                JsonObject message = conversation.messages.get(i);
                if (call.number("mode") == 1 && num(message, "id") >= call.number("requestId")) continue;
                collection.add(message.deepCopy());
                if (num(message, "uid") != call.user.id) message.addProperty("isread", 1);
            }
            answer(call, collection.isEmpty() ? 1 : 0, obj("collection", collection, "userInfo", api.view(conversation.other(call.user.id))));
        });
    }

    private boolean follows(int follower, int followed) {
        for (int[] follow : follows) {
            if (follow[0] == follower && follow[1] == followed) return true;
        }
        return false;
    }

    /** The users uid follows (side 0) or its fans (side 1), latest first, 20 a page. */
    private void people(ApiCall call, int side) {
        int uid = call.number("id");
        List<JsonObject> users = new ArrayList<>();
        for (int i = follows.size() - 1; i >= 0; i--) {
            int[] follow = follows.get(i);
            if (follow[side] == uid && store.user(follow[1 - side]) != null) users.add(store.user(follow[1 - side]).view(StandInServer.GSON));
        }
        List<JsonObject> rows = page(call, users, 20);
        answer(call, rows.isEmpty() ? 1 : 0, obj("collection", rows));
    }

    /** The target user of d.id must exist and not be the caller. */
    private boolean checkPartner(ApiCall call) {
        User user = store.user(call.number("id"));
        if (user == null || user == call.user) {
            call.fail(0, user == null ? "用户不存在" : "不能给自己发消息");
            return false;
        }
        return true;
    }

    /** The conversation between the two users, made when there is none. */
    private Conversation conversation(int uid, int other) {
        for (Conversation conversation : conversations) {
            if ((conversation.a == uid && conversation.b == other) || (conversation.a == other && conversation.b == uid)) return conversation;
        }
        Conversation conversation = new Conversation();
        conversation.id = 1;
        for (Conversation existing : conversations) conversation.id = Math.max(conversation.id, existing.id + 1);
        conversation.a = uid;
        conversation.b = other;
        conversations.add(conversation);
        return conversation;
    }

    /** The caller's conversation named by d.id or d.sessionId; answers a failure when there is none. */
    private Conversation mine(ApiCall call) {
        int id = call.d.has("sessionId") ? call.number("sessionId") : call.number("id");
        for (Conversation conversation : conversations) {
            if (conversation.id == id && (conversation.a == call.user.id || conversation.b == call.user.id)) return conversation;
        }
        call.fail(0, "会话不存在");
        return null;
    }

    /** A user as lists show it; uid 0 is the system. */
    private JsonObject view(int uid) {
        User user = store.user(uid);
        if (user != null) return user.view(StandInServer.GSON);
        JsonObject system = User.empty();
        system.addProperty("displayName", "系统通知");
        return system;
    }

    private static JsonObject last(Conversation conversation) {
        return conversation.messages.get(conversation.messages.size() - 1);
    }

    private static int unread(Conversation conversation, int uid) {
        int count = 0;
        for (JsonObject message : conversation.messages) {
            if (num(message, "uid") != uid && num(message, "isread") == 0) count++;
        }
        return count;
    }
}
