package com.norvonix.partner.framework.http.request;

import a.ab;
import a.ac;
import a.r;
import a.w;

import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.adapter.CallbackAdapter;
import com.norvonix.partner.framework.http.callback.RequestCallback;
import com.norvonix.partner.framework.http.log.HttpLogger;

import java.util.Map;

public class PostRequest extends ParamRequest<PostRequest> {

    /**
     * Starts as an empty string so that length() works; setContent(null) would make enqueue fail.
     */
    private String content = "";

    public PostRequest(HttpClient client) {
        super(client);
    }

    public PostRequest setContent(String content) {
        this.content = content;
        return this;
    }

    @Override
    public void enqueue(RequestCallback listener) {
        try {
            if (url == null || url.length() == 0)
                throw new IllegalArgumentException("url can not be null !");
            ab.a request = new ab.a().a(url);
            addHeaders(request, headers);
            if (body != null) request.a(body);
            // Non-empty content is sent as JSON and the params are ignored; otherwise the params
            // are sent as a form, which may be empty.
            if (content.length() > 0) {
                request.a(ac.a(w.a("application/json; charset=utf-8"), content));
            } else {
                r.a formBody = new r.a();
                addFormParams(formBody, params);
                request.a(formBody.a());
            }
            client.getClient().a(request.d()).a(new CallbackAdapter(listener));
        } catch (Exception e) {
            HttpLogger.error("Post enqueue error:" + e.getMessage());
            // The failure callback runs synchronously on the caller's thread, not through
            // mainHandler.
            listener.onFailure(0, e.getMessage());
        }
    }

    private void addFormParams(r.a builder, Map<String, String> params) {
        // Null or empty params give an empty form body.
        if (params == null || params.isEmpty()) return;
        for (String key : params.keySet()) {
            builder.a(key, params.get(key));
        }
    }

}
