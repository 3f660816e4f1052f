// Part of the stand-in for the app's backend (see StandInServer), written for tests and local runs.
package com.fenrora.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The account endpoints: sign-in by phone or QQ, registration (captcha, then an SMS code), sign-out,
 * the signed-in user's own settings, check-in, avatar upload, and Index/runtimeData and
 * Index/splitScreen. WalletApi (logs, coins, zb) and SocialApi (users, follows, messages)
 * register with it. State and settings come from the seed's "account" key.
 */
public final class AccountApi {
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static AccountApi current;

    /** What an account keeps besides User: detail, home-page settings, the last check-in day. */
    static class Extra {
        int sex;
        String introduce = "";
        int hidepostindetail, hideboughtindetail;
        LocalDate checkedIn;
    }

    private final Store store;
    final JsonObject seed;
    private final Map<Integer, Extra> extras = new HashMap<>();
    /** Phones that passed User/checkRegisterAvailable and may get an SMS code. */
    private final Set<String> checkedPhones = new HashSet<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private AccountApi(Store store) {
        this.store = store;
        this.seed = store.seed("account").getAsJsonObject();
    }

    /** The SMS code User/sendRegisterSMS last made for this phone, or null. */
    public static String smsCode(String phone) {
        synchronized (StandInServer.store()) {
            return current.smsCodes.get(phone);
        }
    }

    /** Test hook: the user's sex, introduce, hidepostindetail and hideboughtindetail. */
    public static JsonObject detail(int uid) {
        synchronized (StandInServer.store()) {
            Extra extra = extra(uid);
            return obj("sex", extra.sex, "introduce", extra.introduce, "hidepostindetail", extra.hidepostindetail,
                    "hideboughtindetail", extra.hideboughtindetail);
        }
    }

    /** True when the user chose to hide their posts from their home page (others then see none). */
    public static boolean hidesPosts(int uid) {
        synchronized (StandInServer.store()) {
            return extra(uid).hidepostindetail == 1;
        }
    }

    static Extra extra(int uid) {
        return current.extras.computeIfAbsent(uid, id -> new Extra());
    }

    /** The signed-in user as User/getUserData gives it: check-in offered (1) or done today (0), unread count. */
    static JsonObject self(User user) {
        JsonObject view = user.view(StandInServer.GSON);
        view.addProperty("checkintime", today().equals(extra(user.id).checkedIn) ? 0 : 1);
        view.addProperty("unreadcommunication", SocialApi.unread(user.id));
        return view;
    }

    static void register(Map<String, StandInServer.Endpoint> endpoints, final Store store) {
        final AccountApi api = current = new AccountApi(store);
        endpoints.put("Index/runtimeData", call -> answer(call, 0, api.seed.get("runtime")));
        endpoints.put("Index/splitScreen", call -> {
            JsonObject splash = api.seed.getAsJsonObject("splash").deepCopy();
            splash.addProperty("image", store.baseUrl() + "API/Content/image?flag=" + splash.get("image").getAsString());
            answer(call, 0, splash);
        });
        endpoints.put("User/checkSignIn", call -> {
            if (call.user == null) call.fail(0, "");
            else answer(call, 0, null);
        });
        endpoints.put("User/signInSubmit", call -> {
            User user = api.checkSignIn(call, "signIn");
            if (user != null) api.signedIn(call, user);
        });
        endpoints.put("User/checkQQAuth", call -> {
            String openId = call.text("openid");
            if (empty(openId)) {
                call.fail(0, "QQ授权无效");
                return;
            }
            User user = api.byQq(openId);
            if (user != null) api.signedIn(call, user);
            else answer(call, 1, new JsonObject());
        });
        endpoints.put("User/bindAccountWithQQOpenId", call -> {
            String openId = call.text("qqOpenId");
            if (empty(openId)) {
                authFail(call, -4, "QQ授权无效");
                return;
            }
            User user = api.checkSignIn(call, "signIn");
            if (user == null) return;
            if (api.byQq(openId) != null || !empty(user.qqopenid)) {
                authFail(call, -4, "该QQ或该账号已绑定");
                return;
            }
            user.qqopenid = openId;
            api.signedIn(call, user);
        });
        endpoints.put("User/checkRegisterAvailable", call -> {
            String code = store.takeVerifyCode("registerCheck");
            if (code == null || !code.equals(call.text("verifyCode"))) {
                call.fail(-3, "验证码错误");
            } else if (api.checkPhoneAndPassword(call, false)) {
                api.checkedPhones.add(call.text("phone"));
                answer(call, 0, null);
            }
        });
        endpoints.put("User/sendRegisterSMS", call -> {
            if (!api.checkedPhones.contains(call.text("phone"))) {
                call.fail(-3, "请先填写验证码");
            } else if (api.checkPhoneAndPassword(call, false)) {
                // No SMS goes out: the six-digit code is only stored, and smsCode hands it back.
                api.smsCodes.put(call.text("phone"), String.format("%06d", api.random.nextInt(1000000)));
                answer(call, 0, null);
            }
        });
        endpoints.put("User/registerDone", call -> {
            String phone = call.text("phone");
            String openId = call.text("qqOpenId");
            if (!api.checkPhoneAndPassword(call, true)) return;
            if (!api.checkedPhones.contains(phone)) {
                authFail(call, -3, "请先填写验证码");
            } else if (api.smsCodes.get(phone) == null || !api.smsCodes.get(phone).equals(call.text("phoneCode"))) {
                authFail(call, -4, "短信验证码错误");
            } else if (!empty(openId) && api.byQq(openId) != null) {
                authFail(call, -5, "该QQ已绑定其他账号");
            } else {
                User user = new User();
                user.phone = phone;
                user.password = call.text("password");
                user.qqopenid = empty(openId) ? "" : openId;
                user.phonestatus = 1;
                user.status = 1;
                user.level = api.levelOf(0);
                user.registertime = (int) (System.currentTimeMillis() / 1000);
                // the referrer is kept only when that uid exists; the app sends the field as typed
                String rUid = String.valueOf(call.text("rUid")).trim();
                if (rUid.matches("\\d{1,9}") && store.user(Integer.parseInt(rUid)) != null) user.referrer = Integer.parseInt(rUid);
                store.addUser(user);
                user.displayName = "用户" + user.id;
                api.checkedPhones.remove(phone);
                api.smsCodes.remove(phone);
                api.signedIn(call, user);
            }
        });
        endpoints.put("User/logout", call -> {
            if (!call.requireUser()) return;
            JsonObject envelope = JsonParser.parseString(call.fields.get("j")).getAsJsonObject();
            store.signOut(envelope.getAsJsonObject("u").get("auth").getAsString());
            answer(call, 0, null);
        });
        endpoints.put("User/accountDetail", call -> {
            if (!call.requireUser()) return;
            int uid = call.user.id;
            Extra extra = extra(uid);
            JsonObject detail = WalletApi.counts(uid);
            detail.addProperty("otakuGroupPostCount", GroupApi.current().posts(0).stream().filter(post -> num(post, "uid") == uid && num(post, "status") >= 0).count());
            detail.addProperty("itemCommentCount", ItemApi.current().comments.comments.values().stream().filter(comment -> comment.uid == uid).count());
            detail.add("userDetail", obj("id", uid, "sex", extra.sex, "introduce", extra.introduce));
            detail.add("userSetting", obj("hidepostindetail", extra.hidepostindetail, "hideboughtindetail", extra.hideboughtindetail));
            answer(call, 0, detail);
        });
        endpoints.put("User/saveUsername", call -> {
            if (!call.requireUser()) return;
            String name = call.text("content") == null ? "" : call.text("content").trim();
            if (!empty(call.user.username)) {
                call.fail(1, "用户名只能设置一次");
            } else if (name.isEmpty() || name.length() > 16) {
                call.fail(2, "用户名需为1到16个字");
            } else if (store.users().stream().anyMatch(u -> name.equalsIgnoreCase(u.username))) {
                call.fail(3, "用户名已被使用");
            } else {
                call.user.username = name;
                call.user.displayName = name;
                answer(call, 0, null);
            }
        });
        endpoints.put("User/saveSex", call -> {
            if (!call.requireUser()) return;
            int sex = call.number("index");
            if (sex < 0 || sex > 2) {
                call.fail(1, "性别无效");
                return;
            }
            extra(call.user.id).sex = sex;
            answer(call, 0, null);
        });
        endpoints.put("User/saveSelfIntroduce", call -> {
            if (!call.requireUser()) return;
            String text = call.text("content") == null ? "" : call.text("content").trim();
            if (text.length() > 200) {
                call.fail(1, "自我介绍不能超过200字");
                return;
            }
            extra(call.user.id).introduce = text;
            answer(call, 0, null);
        });
        endpoints.put("User/saveSetting", call -> {
            if (!call.requireUser()) return;
            int value = call.number("id") == 1 ? 1 : 0;
            Extra extra = extra(call.user.id);
            if (call.number("index") == 1) extra.hidepostindetail = value;
            else if (call.number("index") == 2) extra.hideboughtindetail = value;
            else {
                call.fail(1, "设置项无效");
                return;
            }
            answer(call, 0, null);
        });
        endpoints.put("User/changePassword", call -> {
            if (!call.requireUser()) return;
            String password = call.text("newPassword");
            if (!call.user.password.equals(call.text("oldPassword"))) {
                call.fail(1, "原密码错误");
            } else if (password == null || password.length() < 4) {
                call.fail(2, "新密码至少4位");
            } else if (password.equals(call.user.password)) {
                call.fail(2, "新密码不能与原密码相同");
            } else {
                call.user.password = password;
                answer(call, 0, null);
            }
        });
        endpoints.put("User/bindQQOpenId", call -> {
            if (!call.requireUser()) return;
            String openId = call.text("qqOpenId");
            if (empty(openId)) {
                call.fail(1, "QQ授权无效");
            } else if (!empty(call.user.qqopenid)) {
                call.fail(2, "已绑定QQ");
            } else if (api.byQq(openId) != null) {
                call.fail(3, "该QQ已绑定其他账号");
            } else {
                call.user.qqopenid = openId;
                answer(call, 0, null);
            }
        });
        endpoints.put("User/checkIn", call -> {
            if (!call.requireUser()) return;
            Extra extra = extra(call.user.id);
            LocalDate today = today();
            if (today.equals(extra.checkedIn)) {
                call.fail(1, "今天已经签到过了");
                return;
            }
            User user = call.user;
            user.checkin = today.minusDays(1).equals(extra.checkedIn) ? user.checkin + 1 : 1;
            extra.checkedIn = today;
            int exp = api.seed.get("checkInExp").getAsInt();
            user.exp += exp;
            user.level = api.levelOf(user.exp);
            answer(call, 0, obj("days", user.checkin, "exp", exp));
        });
        endpoints.put("User/uploadAvatar", call -> {
            if (!call.requireUser()) return;
            byte[] file = call.files.get("avatar");
            BufferedImage picture = null;
            try {
                if (file != null) picture = ImageIO.read(new ByteArrayInputStream(file));
            } catch (IOException e) {
                picture = null;
            }
            if (picture == null) {
                call.fail(1, "无法读取图片");
                return;
            }
            Store.Image image = store.addImage(picture.getWidth(), picture.getHeight(), "#FFFFFF");
            image.data = file;
            call.user.avatar = Integer.parseInt(image.id);
            answer(call, 0, null);
        });
        WalletApi.register(endpoints, store, api.seed);
        SocialApi.register(endpoints, store, api.seed);
    }

    /** Checks the captcha of this tag, then phone and password; answers -2, -1 or -3 and null on failure. */
    private User checkSignIn(ApiCall call, String tag) {
        String code = store.takeVerifyCode(tag);
        if (code == null) {
            authFail(call, -2, "验证码已失效");
            return null;
        }
        if (!code.equals(call.text("verifyCode"))) {
            authFail(call, -1, "");
            return null;
        }
        for (User user : store.users()) {
            if (user.phone.equals(call.text("phone")) && user.password.equals(call.text("password"))) return user;
        }
        authFail(call, -3, "");
        return null;
    }

    /** Registration's phone (-1) and password (-2) checks; the phone must not be taken. */
    private boolean checkPhoneAndPassword(ApiCall call, boolean withData) {
        String phone = call.text("phone");
        String password = call.text("password");
        int code = 0;
        String message = null;
        if (phone == null || !phone.matches("1[3-9]\\d{9}")) {
            code = -1;
            message = "手机号格式错误";
        } else if (store.users().stream().anyMatch(u -> phone.equals(u.phone))) {
            code = -1;
            message = "手机号已注册";
        } else if (password == null || password.length() < 4) {
            code = -2;
            message = "密码至少4位";
        }
        if (code == 0) return true;
        if (withData) authFail(call, code, message);
        else call.fail(code, message);
        return false;
    }

    private void signedIn(ApiCall call, User user) {
        answer(call, 0, store.signIn(user.id));
    }

    private User byQq(String openId) {
        for (User user : store.users()) {
            if (openId.equals(user.qqopenid)) return user;
        }
        return null;
    }

    /** The level whose [from, to) experience range holds exp; the last level has only a start. */
    private int levelOf(int exp) {
        int level = 1;
        for (Map.Entry<String, JsonElement> entry : seed.getAsJsonObject("runtime").getAsJsonObject("levelExperience").entrySet()) {
            JsonArray range = entry.getValue().getAsJsonArray();
            if (exp >= range.get(0).getAsInt() && (range.size() < 2 || exp < range.get(1).getAsInt())) {
                level = Integer.parseInt(entry.getKey());
            }
        }
        return level;
    }

    // helpers shared by WalletApi and SocialApi

    /** A successful answer with this code (the app reads codes such as 1 = end of list). */
    static void answer(ApiCall call, int code, Object payload) {
        call.ok(payload);
        call.code = code;
    }

    /** A failed sign-in or registration answer; the app reads its code only when d is present. */
    static void authFail(ApiCall call, int code, String message) {
        call.ok(new JsonObject());
        call.fail(code, message);
    }

    /** The request's page (from 1) of the rows, size rows a page; an empty page answers code 1 (end). */
    static <T> List<T> page(ApiCall call, List<T> rows, int size) {
        int from = (Math.max(call.number("page"), 1) - 1) * size;
        return from >= rows.size() ? new ArrayList<>() : new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
    }

    static JsonObject obj(Object... keysAndValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.add((String) keysAndValues[i], StandInServer.GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return json;
    }

    static int num(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsInt() : 0;
    }

    /** The seed's list under this key of the account seed, each row a JSON object. */
    static List<JsonObject> rows(JsonObject seed, String key) {
        List<JsonObject> rows = new ArrayList<>();
        if (seed.has(key)) {
            for (JsonElement row : seed.getAsJsonArray(key)) rows.add(row.getAsJsonObject().deepCopy());
        }
        return rows;
    }

    /** The rows whose key names uid, newest (last added) first. */
    static List<JsonObject> newestOf(List<JsonObject> rows, String key, int uid) {
        List<JsonObject> result = new ArrayList<>();
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (num(rows.get(i), key) == uid) result.add(rows.get(i));
        }
        return result;
    }

    static int nextId(List<JsonObject> rows) {
        int id = 1;
        for (JsonObject row : rows) id = Math.max(id, num(row, "id") + 1);
        return id;
    }

    static boolean empty(String text) {
        return text == null || text.isEmpty();
    }

    static LocalDate today() {
        return LocalDate.now(ZONE);
    }

    static String now() {
        return LocalDateTime.now(ZONE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
