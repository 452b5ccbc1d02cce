// Stands in for OkGo 3's CookieStore interface (com.lzy.okgo.cookie.store.CookieStore).
package com.lzy.okgo.cookie.store;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public interface CookieStore {
    void saveCookie(HttpUrl url, List<Cookie> cookies);

    /** Cookies to send with a request to url (unexpired and matching). */
    List<Cookie> loadCookie(HttpUrl url);

    /** Every unexpired cookie stored for url's host. */
    List<Cookie> getCookie(HttpUrl url);

    boolean removeAllCookie();
}
