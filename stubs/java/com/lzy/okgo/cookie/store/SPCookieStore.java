// Stands in for OkGo 3's SPCookieStore (com.lzy.okgo.cookie.store.SPCookieStore): cookies kept per host
// in memory and in SharedPreferences "okgo_cookie" (one JSON array per host).
package com.lzy.okgo.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SPCookieStore implements CookieStore {
    private final SharedPreferences sp;
    private final Map<String, Map<String, Cookie>> cookies = new HashMap<>();

    public SPCookieStore(Context context) {
        sp = context.getSharedPreferences("okgo_cookie", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            Map<String, Cookie> host = new LinkedHashMap<>();
            try {
                JSONArray arr = new JSONArray(String.valueOf(e.getValue()));
                for (int i = 0; i < arr.length(); i++) {
                    Cookie c = decode(arr.getJSONObject(i));
                    host.put(key(c), c);
                }
            } catch (JSONException ignored) {
            }
            cookies.put(e.getKey(), host);
        }
    }

    /**
     * Cookies are keyed by name, domain and path in this stub, so same-named cookies on two paths
     * are both kept; OkGo 3 keys its store by name and domain only.
     */
    private static String key(Cookie c) {
        return c.name() + "@" + c.domain() + c.path();
    }

    private static boolean expired(Cookie c) {
        return c.expiresAt() < System.currentTimeMillis();
    }

    @Override
    public synchronized void saveCookie(HttpUrl url, List<Cookie> list) {
        Map<String, Cookie> host = cookies.get(url.host());
        if (host == null) cookies.put(url.host(), host = new LinkedHashMap<>());
        for (Cookie c : list) {
            if (expired(c)) host.remove(key(c));
            else host.put(key(c), c);
        }
        JSONArray arr = new JSONArray();
        for (Cookie c : host.values()) arr.put(encode(c));
        sp.edit().putString(url.host(), arr.toString()).apply();
    }

    /**
     * OkGo 3 returns only the cookies stored under url's own host and drops expired ones from the
     * store; this stub scans every host, keeps unexpired cookies for which Cookie.matches(url)
     * holds, and leaves expired ones stored.
     */
    @Override
    public synchronized List<Cookie> loadCookie(HttpUrl url) {
        List<Cookie> out = new ArrayList<>();
        for (Map<String, Cookie> host : cookies.values())
            for (Cookie c : host.values())
                if (!expired(c) && c.matches(url)) out.add(c);
        return out;
    }

    @Override
    public synchronized List<Cookie> getCookie(HttpUrl url) {
        List<Cookie> out = new ArrayList<>();
        Map<String, Cookie> host = url == null ? null : cookies.get(url.host());
        if (host != null) for (Cookie c : host.values()) if (!expired(c)) out.add(c);
        return out;
    }

    @Override
    public synchronized boolean removeAllCookie() {
        cookies.clear();
        sp.edit().clear().apply();
        return true;
    }

    private static JSONObject encode(Cookie c) {
        JSONObject o = new JSONObject();
        try {
            o.put("name", c.name()).put("value", c.value()).put("expiresAt", c.expiresAt())
                    .put("domain", c.domain()).put("path", c.path()).put("secure", c.secure())
                    .put("httpOnly", c.httpOnly()).put("hostOnly", c.hostOnly());
        } catch (JSONException ignored) {
        }
        return o;
    }

    private static Cookie decode(JSONObject o) throws JSONException {
        Cookie.Builder b = new Cookie.Builder().name(o.getString("name")).value(o.getString("value"))
                .expiresAt(o.getLong("expiresAt")).path(o.getString("path"));
        if (o.getBoolean("hostOnly")) b.hostOnlyDomain(o.getString("domain"));
        else b.domain(o.getString("domain"));
        if (o.getBoolean("secure")) b.secure();
        if (o.getBoolean("httpOnly")) b.httpOnly();
        return b.build();
    }
}
