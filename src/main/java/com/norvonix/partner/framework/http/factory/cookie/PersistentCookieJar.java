/*
 * Keeps the cookies in a map in memory that mirrors the SharedPreferences file "http_cookies". The
 * constructor loads the file and keeps only cookies that have not expired. saveFromResponse writes
 * each change both to the map and to the file. loadForRequest reads only the map. The methods that
 * touch the map are synchronized, because okhttp calls them from its worker threads.
 */
package com.norvonix.partner.framework.http.factory.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies in memory and in SharedPreferences, so that they survive a restart (session
 * cookies too: the login session lives in one). Each is stored as its Set-Cookie text under
 * "domain/path|name"; an expired one is dropped.
 */
public class PersistentCookieJar implements CookieJar {

    /**
     * The "http_cookies" file; each value is the cookie's Set-Cookie text.
     */
    private final SharedPreferences prefs;

    /**
     * Keyed by domain, path and name, so a new cookie with the same three replaces the old one;
     * the map keeps insertion order.
     */
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public PersistentCookieJar(Context context) {
        prefs = context.getSharedPreferences("http_cookies", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            HttpUrl url = HttpUrl.parse("https://" + key.substring(0, key.indexOf('|')));
            Cookie cookie = url == null ? null : Cookie.parse(url, String.valueOf(entry.getValue()));
            // okhttp gives session cookies a far-future expiresAt, so they pass this check and
            // survive a restart.
            if (cookie != null && cookie.expiresAt() > System.currentTimeMillis()) {
                cookies.put(key, cookie);
            }
        }
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> newCookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : newCookies) {
            // Key example: domain "a.b", path "/" and name "sid" give "a.b/|sid".
            String key = cookie.domain() + cookie.path() + "|" + cookie.name();
            // A cookie whose expiry has already passed is how a server deletes one, so it is
            // removed from memory and from the file.
            if (cookie.expiresAt() > System.currentTimeMillis()) {
                cookies.put(key, cookie);
                editor.putString(key, cookie.toString());
            } else {
                cookies.remove(key);
                editor.remove(key);
            }
        }
        // apply writes to disk in the background; the map is already up to date for the next
        // request.
        editor.apply();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> matching = new ArrayList<>();
        for (Cookie cookie : cookies.values()) {
            // Expiry is checked again because a cookie can expire after it was loaded.
            if (cookie.expiresAt() > System.currentTimeMillis() && cookie.matches(url)) {
                matching.add(cookie);
            }
        }
        // A new list on each call, so callers can change it without touching the map.
        return matching;
    }

    public synchronized List<Cookie> getCookies() {
        return new ArrayList<>(cookies.values());
    }
}
