/*
 * Base of the fluent request builders: each setter returns the object cast to the self type T, so
 * chained calls keep the subclass type. Subclasses implement enqueue, which turns the url, headers
 * and tag stored here into an OkHttp Request and sends it through the shared client; execute only
 * forwards to enqueue, so it is asynchronous too.
 */
package com.norvonix.partner.framework.http.request;

import okhttp3.Headers;
import okhttp3.Request;

import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.RequestCallback;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public abstract class BaseRequest<T extends BaseRequest> {

    protected String url;
    protected Object tag;
    protected Map<String, String> headers;
    protected HttpClient client;

    public BaseRequest(HttpClient client) {
        this.client = client;
    }

    public T setUrl(String url) {
        this.url = url;
        return (T) this;
    }

    public T setTag(Object tag) {
        this.tag = tag;
        return (T) this;
    }

    public T url(String url) {
        return setUrl(url);
    }

    /**
     * HttpClient.cancelTag finds the call by its tag.
     */
    public T tag(Object tag) {
        return setTag(tag);
    }

    /**
     * Cancels the calls tagged with tag and tags this request with it.
     */
    public T cancelTag(Object tag) {
        client.cancelTag(tag);
        return setTag(tag);
    }

    /**
     * Keeps the given map itself, so a later addHeader writes into the caller's map.
     */
    public T setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return (T) this;
    }

    /**
     * Creates an insertion-ordered map on first use; the same key again replaces its value.
     */
    public T addHeader(String key, String value) {
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(key, value);
        return (T) this;
    }
    protected void addHeaders(Request.Builder builder, Map<String, String> headers) {
        Headers.Builder headerBuilder = new Headers.Builder();
        // If there are no headers, returns before builder.headers, so the builder keeps whatever headers
        // it already had.
        if (headers == null || headers.isEmpty()) return;
        for (String key : headers.keySet()) {
            headerBuilder.add(key, headers.get(key));
        }
        // builder.headers replaces every header on the builder with this set; a null value makes
        // Headers.Builder.add throw, which the subclasses' catch reports through onFailure.
        builder.headers(headerBuilder.build());
    }

    abstract void enqueue(RequestCallback listener);

    public void execute(RequestCallback listener) {
        enqueue(listener);
    }
}
