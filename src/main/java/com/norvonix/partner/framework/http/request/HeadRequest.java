/*
 * Sends an HTTP HEAD request to the URL with the given headers and tag, and reports to the
 * listener through CallbackAdapter or, if setup fails, directly.
 */
package com.norvonix.partner.framework.http.request;

import okhttp3.Request;

import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.adapter.CallbackAdapter;
import com.norvonix.partner.framework.http.callback.RequestCallback;
import com.norvonix.partner.framework.http.log.HttpLogger;

/**
 * Extends BaseRequest rather than ParamRequest, so it has no params; anything for the query must
 * already be in the URL.
 */
public class HeadRequest extends BaseRequest<HeadRequest> {

    public HeadRequest(HttpClient client) {
        super(client);
    }

    @Override
    public void enqueue(RequestCallback listener) {
        try {
            if (url == null || url.length() == 0)
                throw new IllegalArgumentException("url can not be null !");
            // head() sends no body, so the callback's body text comes from a response that carries
            // no content.
            Request.Builder request = new Request.Builder().url(url).head();
            addHeaders(request, headers);
            if (tag != null) request.tag(tag);
            client.getClient().newCall(request.build()).enqueue(new CallbackAdapter(listener));
        } catch (Exception e) {
            HttpLogger.error("Head enqueue error:" + e.getMessage());
            // Setup errors reach the listener with status 0 on the calling thread.
            listener.onFailure(0, e.getMessage());
        }
    }
}
