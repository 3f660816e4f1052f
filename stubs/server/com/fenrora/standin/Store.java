// Part of the stand-in for the app's backend (see StandInServer), written for tests and local runs.
package com.fenrora.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's in-memory state, seeded from seed.json on the class path. Every method is
 * synchronized: the server thread changes it while a test reads it.
 */
public class Store {
    /** One session, as the app sends it back in "u": the user id, a number key and an auth text. */
    public static class Session {
        public int uid;
        public int key;
        public String auth;
    }

    /** A generated image: its size and one colour ("#RRGGBB"). */
    public static class Image {
        public String id;
        public int width;
        public int height;
        public String color;
        /** The uploaded file's bytes, served instead of the drawn picture; null for drawn ones. */
        public transient byte[] data;
    }

    private static class Seed {
        List<User> users = new ArrayList<>();
        List<Image> images = new ArrayList<>();
        JsonObject version;
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Image> images = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private JsonObject version;
    private JsonObject seedJson;

    public Store(Gson gson) {
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json is not on the class path");
            seedJson = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            Seed seed = gson.fromJson(seedJson, Seed.class);
            for (User user : seed.users) users.put(user.id, user);
            for (Image image : seed.images) images.put(image.id, image);
            version = seed.version;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The seed's part under this key (each area of endpoints keeps its own), or null. */
    public synchronized com.google.gson.JsonElement seed(String key) {
        return seedJson.get(key);
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    /** Opens a new session for the user; the app stores its uid, key and auth and sends them as "u". */
    public synchronized Session signIn(int uid) {
        Session session = new Session();
        session.uid = uid;
        session.key = 1 + random.nextInt(Integer.MAX_VALUE - 1);
        session.auth = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(session.auth, session);
        return session;
    }

    /** The user that id, key and auth name together, or null when they name no open session. */
    public synchronized User sessionUser(int id, int key, String auth) {
        Session session = auth == null ? null : sessions.get(auth);
        if (session == null || session.uid != id || session.key != key) return null;
        return users.get(id);
    }

    public synchronized Image image(String id) {
        return images.get(id);
    }

    public synchronized JsonObject version() {
        return version;
    }

    public synchronized void setVersion(JsonObject version) {
        this.version = version;
    }

    /** Makes and keeps a new four-digit code for the tag, replacing the one before. */
    public synchronized String newVerifyCode(String tag) {
        String code = String.format("%04d", random.nextInt(10000));
        verifyCodes.put(String.valueOf(tag), code);
        return code;
    }

    /** The code last made for the tag, or null. */
    public synchronized String verifyCode(String tag) {
        return verifyCodes.get(String.valueOf(tag));
    }

    /** Takes the code last made for the tag, so it can be checked only once; null when none. */
    public synchronized String takeVerifyCode(String tag) {
        return verifyCodes.remove(String.valueOf(tag));
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    /** Adds the user under the next free id. */
    public synchronized User addUser(User user) {
        user.id = 1;
        for (int id : users.keySet()) user.id = Math.max(user.id, id + 1);
        users.put(user.id, user);
        return user;
    }

    /** Closes the session with this auth text. */
    public synchronized void signOut(String auth) {
        sessions.remove(String.valueOf(auth));
    }

    /** Adds an image under the next free number id. */
    public synchronized Image addImage(int width, int height, String color) {
        int next = 1;
        for (String id : images.keySet()) {
            if (id.matches("\\d{1,9}")) next = Math.max(next, Integer.parseInt(id) + 1);
        }
        Image image = new Image();
        image.id = String.valueOf(next);
        image.width = width;
        image.height = height;
        image.color = color;
        images.put(image.id, image);
        return image;
    }

    private String baseUrl = "";

    /** The running server's base URL ("http://127.0.0.1:PORT/"), for answers that carry full links. */
    public synchronized String baseUrl() {
        return baseUrl;
    }

    public synchronized void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Moves amount zb from one user to another (to 0: spent); false when the payer has too little. */
    public synchronized boolean moveZb(int from, int to, int amount) {
        User payer = users.get(from);
        User payee = to == 0 ? null : users.get(to);
        if (payer == null || amount < 0 || payer.zb < amount || (to != 0 && payee == null)) return false;
        payer.zb -= amount;
        if (payee != null) payee.zb += amount;
        return true;
    }
}
