package com.norvonix.partner.framework.http.factory;

import okhttp3.Dispatcher;

import com.norvonix.partner.framework.http.cookie.CookieJarImpl;
import com.norvonix.partner.framework.http.factory.cookie.PersistentCookieJar;
import com.norvonix.partner.framework.http.factory.parser.ResponseParser;

/**
 * The client's cookie jar (over the persistent store) and the dispatcher its calls run on.
 */
public class DefaultCallFactory extends CookieJarImpl implements CallFactory {

    private final Dispatcher dispatcher = new Dispatcher();

    public DefaultCallFactory(ResponseParser parser, PersistentCookieJar cookieJar) {
        super(cookieJar);
    }

    public Dispatcher dispatcher() {
        return dispatcher;
    }

    /**
     * Cancels every queued and running call.
     */
    public void cancelAll() {
        dispatcher.cancelAll();
    }
}
