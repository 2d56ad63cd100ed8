/*
 * Sends a POST whose body is either the set JSON content or, when no content is set, a form of the
 * parameters; errors while building reach the listener with code 0.
 */
package com.norvonix.partner.framework.http.request;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.FormBody;
import okhttp3.MediaType;

import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.adapter.CallbackAdapter;
import com.norvonix.partner.framework.http.callback.RequestCallback;
import com.norvonix.partner.framework.http.log.HttpLogger;

import java.util.Map;

public class PostRequest extends ParamRequest<PostRequest> {

    /**
     * Empty by default, which selects the form body; setContent(null) makes the length check
     * throw, and that is reported through onFailure.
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
            Request.Builder request = new Request.Builder().url(url);
            addHeaders(request, headers);
            if (tag != null) request.tag(tag);
            // With content present the parameters, including the default p_t, are not sent at all;
            // with no content and no parameters the form body is empty but still posted.
            if (content.length() > 0) {
                request.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content));
            } else {
                FormBody.Builder formBody = new FormBody.Builder();
                addFormParams(formBody, params);
                request.post(formBody.build());
            }
            client.getClient().newCall(request.build()).enqueue(new CallbackAdapter(listener));
        } catch (Exception e) {
            HttpLogger.error("Post enqueue error:" + e.getMessage());
            listener.onFailure(0, e.getMessage());
        }
    }

    private void addFormParams(FormBody.Builder builder, Map<String, String> params) {
        // Form fields follow the map's iteration order, which is insertion order for a map built
        // by addParam.
        if (params == null || params.isEmpty()) return;
        for (String key : params.keySet()) {
            builder.add(key, params.get(key));
        }
    }

}
