// Stands in for the app's backend, written for tests and local runs (no code of the real server).
package com.fenrora.standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the app's backend: a JDK HttpServer on 127.0.0.1 and a free port, answering the
 * app's protocol from an in-memory Store. POST /API/<APIPath text> runs the endpoint registered under
 * that text; /API/Content/image?flag=<id> and /API/Content/avatar/<uid> serve images, each under
 * its own file name; /Embed/viewRule, /User/forgetPassword and /Index/download serve plain pages.
 * Start it from a test with {@link #start()}, or from the command line with main().
 */
public class StandInServer {
    public static final Gson GSON = new Gson();

    /** An endpoint of the app's protocol, registered under its APIPath text. */
    public interface Endpoint {
        void handle(ApiCall call) throws IOException;
    }

    private static StandInServer current;

    private final HttpServer http;
    private final Store store = new Store(GSON);
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, String> fixedBodies = new java.util.concurrent.ConcurrentHashMap<>();
    private final String url;

    private StandInServer() throws IOException {
        IndexApi.register(endpoints, store);
        UserApi.register(endpoints, store);
        ItemApi.register(endpoints, store);
        AccountApi.register(endpoints, store);
        GroupApi.register(endpoints, store);
        AnimeApi.register(endpoints, store);
        MiscApi misc = MiscApi.register(endpoints, store);
        ExpressionApi expressions = ExpressionApi.register(endpoints, store);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/API/", this::api);
        http.createContext("/API/Content/image", this::image);
        http.createContext("/API/Content/avatar/", this::avatar);
        http.createContext("/Embed/viewRule", misc::rule);
        http.createContext("/User/forgetPassword", exchange -> misc.page(exchange, "pages", "forgetPassword"));
        http.createContext("/Index/download", exchange -> misc.page(exchange, "pages", "download"));
        http.createContext("/API/Content/exp", exchange -> sendImage(exchange, expressions.image(exchange.getRequestURI().getRawQuery())));
        http.createContext("/API//Content/exp", exchange -> sendImage(exchange, expressions.image(exchange.getRequestURI().getRawQuery())));
        TaobaoApi taobao = new TaobaoApi(store);
        http.createContext("/hws.m.taobao.com/", taobao::description);
        http.createContext("/acs.m.taobao.com/", taobao::detail);
        http.createContext("/API/Content/userHomeBackground", exchange -> sendImage(exchange, store.image("userHomeBackground")));
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        store.setBaseUrl(url);
    }

    /** Starts a fresh server (stopping the one before) with the seed data; returns its base URL. */
    public static synchronized String start() {
        stop();
        try {
            current = new StandInServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return current.url;
    }

    public static synchronized void stop() {
        if (current != null) current.http.stop(0);
        current = null;
    }

    /** The running server's state, for tests to set up and check. */
    public static synchronized Store store() {
        return current.store;
    }

    /** The code the last User/getVerifyCode made for this tag. */
    public static String verifyCode(String tag) {
        return store().verifyCode(tag);
    }

    /** Test hook: the endpoint answers this body as it is (an error page, a reply it never makes); null ends it. */
    public static synchronized void answerWith(String path, String body) {
        if (body == null) current.fixedBodies.remove(path);
        else current.fixedBodies.put(path, body);
    }

    public static void main(String[] args) {
        System.out.println(start());
    }

    private void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/API/".length());
        Endpoint endpoint = endpoints.get(path);
        if (endpoint == null) {
            send(exchange, 404, "text/plain", ("no endpoint " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        readForm(exchange, fields, files);
        if (fixedBodies.containsKey(path)) {
            send(exchange, 200, "text/html; charset=utf-8", fixedBodies.get(path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject envelope;
        try {
            JsonElement parsed = JsonParser.parseString(String.valueOf(fields.get("j")));
            envelope = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            envelope = null;
        }
        ApiCall call;
        if (envelope == null) {
            call = new ApiCall(path, new JsonObject(), null, fields, files);
            call.fail(0, "bad request: no j envelope");
        } else {
            JsonObject d = envelope.has("d") && envelope.get("d").isJsonObject() ? envelope.getAsJsonObject("d") : new JsonObject();
            synchronized (store) {
                call = new ApiCall(path, d, sessionUser(envelope), fields, files);
                endpoint.handle(call);
            }
        }
        if (call.rawBody != null) {
            send(exchange, 200, call.rawType, call.rawBody);
        } else {
            send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(call.answer()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private User sessionUser(JsonObject envelope) {
        if (!envelope.has("u") || !envelope.get("u").isJsonObject()) return null;
        JsonObject u = envelope.getAsJsonObject("u");
        try {
            return store.sessionUser(u.get("id").getAsInt(), u.get("key").getAsInt(), u.get("auth").getAsString());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void image(HttpExchange exchange) throws IOException {
        String flag = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) flag = parseQuery(query).get("flag");
        sendImage(exchange, flag == null ? null : store.image(flag));
    }

    private void avatar(HttpExchange exchange) throws IOException {
        String uid = exchange.getRequestURI().getPath().substring("/API/Content/avatar/".length());
        User user = uid.matches("\\d{1,9}") ? store.user(Integer.parseInt(uid)) : null;
        sendImage(exchange, store.image(user == null ? "0" : String.valueOf(user.avatar)));
    }

    private void sendImage(HttpExchange exchange, Store.Image image) throws IOException {
        if (image == null) {
            send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
        } else {
            exchange.getResponseHeaders().set("Content-Disposition", "inline; filename=\"" + image.id + ".png\"");
            send(exchange, 200, "image/png", image.data != null ? image.data : Images.plain(image));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Reads the query and the body's form fields; a multipart body also gives files. */
    private static void readForm(HttpExchange exchange, Map<String, String> fields, Map<String, byte[]> files) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) fields.putAll(parseQuery(query));
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            parseMultipart(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), fields, files);
        } else if (body.length > 0) {
            fields.putAll(parseQuery(new String(body, StandardCharsets.ISO_8859_1)));
        }
    }

    private static Map<String, String> parseQuery(String text) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    private static void parseMultipart(byte[] body, byte[] boundary, Map<String, String> fields, Map<String, byte[]> files) {
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = attribute(headers, "name");
            if (name != null) {
                if (attribute(headers, "filename") != null) {
                    files.put(name, content);
                } else {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf("; " + name + "=\"");
        if (at < 0) return null;
        int from = at + name.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
