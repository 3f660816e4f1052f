// Stands in for OkGo's persistent cookie store (a small replacement written from the app's calls):
// keeps cookies per host in memory and in the "cookie" shared preferences.
package com.lzy.okgo.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SPCookieStore {
    private final SharedPreferences preferences;
    private final Map<String, Map<String, Cookie>> cookies = new LinkedHashMap<>();

    public SPCookieStore(Context context) {
        preferences = context.getSharedPreferences("cookie", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            HttpUrl url = HttpUrl.parse("http://" + entry.getKey() + "/");
            if (url == null) continue;
            for (String line : String.valueOf(entry.getValue()).split("\n")) {
                Cookie cookie = Cookie.parse(url, line);
                if (cookie != null) hostCookies(entry.getKey()).put(cookie.name() + "@" + cookie.path(), cookie);
            }
        }
    }

    private Map<String, Cookie> hostCookies(String host) {
        Map<String, Cookie> map = cookies.get(host);
        if (map == null) {
            map = new LinkedHashMap<>();
            cookies.put(host, map);
        }
        return map;
    }

    public synchronized void saveCookie(HttpUrl url, List<Cookie> newCookies) {
        Map<String, Cookie> map = hostCookies(url.host());
        for (Cookie cookie : newCookies) {
            map.put(cookie.name() + "@" + cookie.path(), cookie);
        }
        StringBuilder text = new StringBuilder();
        for (Cookie cookie : map.values()) {
            if (cookie.persistent()) text.append(cookie.toString()).append('\n');
        }
        preferences.edit().putString(url.host(), text.toString()).apply();
    }

    public synchronized List<Cookie> loadCookie(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Cookie cookie : hostCookies(url.host()).values()) {
            if (cookie.expiresAt() > now && cookie.matches(url)) result.add(cookie);
        }
        return result;
    }
}
