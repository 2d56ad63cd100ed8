/*
 * Sends a PATCH to the stored url with the stored headers and tag, reporting set-up errors to the
 * listener instead of throwing them.
 */
package com.norvonix.partner.framework.http.request;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.adapter.CallbackAdapter;
import com.norvonix.partner.framework.http.callback.RequestCallback;
import com.norvonix.partner.framework.http.log.HttpLogger;

public class PatchRequest extends BaseRequest<PatchRequest> {

    public PatchRequest(HttpClient client) {
        super(client);
    }

    @Override
    public void enqueue(RequestCallback listener) {
        try {
            if (url == null || url.length() == 0)
                throw new IllegalArgumentException("url can not be null !");
            // The builder is fresh, so addHeaders replacing its headers loses nothing, and the tag
            // set next is what HttpClient.cancelTag matches.
            Request.Builder request = new Request.Builder().url(url);
            addHeaders(request, headers);
            if (tag != null) request.tag(tag);
            // PATCH always sends an empty text/plain body.
            request.patch(RequestBody.create(MediaType.parse("text/plain;charset=utf-8"), ""));
            client.getClient().newCall(request.build()).enqueue(new CallbackAdapter(listener));
        } catch (Exception e) {
            // Errors here, including a malformed url rejected by Request.Builder.url, reach
            // onFailure with code 0 on the calling thread.
            HttpLogger.error("Patch enqueue error:" + e.getMessage());
            listener.onFailure(0, e.getMessage());
        }
    }
}
