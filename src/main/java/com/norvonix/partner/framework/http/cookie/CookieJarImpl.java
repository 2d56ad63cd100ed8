/*
 * Delegates okhttp's save and load calls straight to a PersistentCookieJar, so cookies the client
 * gets are stored and sent by that store alone.
 */
package com.norvonix.partner.framework.http.cookie;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import com.norvonix.partner.framework.http.factory.cookie.PersistentCookieJar;

import java.util.List;

/**
 * The client's cookie jar; getCookies() lets a web view share the client's session.
 */
public class CookieJarImpl implements CookieJar {

    /**
     * Holds the cookies for this jar; every operation is forwarded to it.
     */
    private final PersistentCookieJar store;

    public CookieJarImpl(PersistentCookieJar store) {
        this.store = store;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        store.saveFromResponse(url, cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return store.loadForRequest(url);
    }

    /**
     * Returns every stored cookie, whatever its URL, so that they can be copied somewhere else.
     */
    public List<Cookie> getCookies() {
        return store.getCookies();
    }
}
