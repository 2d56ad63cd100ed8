package com.norvonix.partner.framework.http.request;

import a.ab;

import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.adapter.CallbackAdapter;
import com.norvonix.partner.framework.http.callback.RequestCallback;
import com.norvonix.partner.framework.http.log.HttpLogger;

public class DeleteRequest extends BaseRequest<DeleteRequest> {

    public DeleteRequest(HttpClient client) {
        super(client);
    }

    @Override
    public void enqueue(RequestCallback listener) {
        try {
            // Any failure here, including a bad URL, is reported through onFailure with code 0 and
            // is not rethrown.
            if (url == null || url.length() == 0)
                throw new IllegalArgumentException("url can not be null !");
            ab.a request = new ab.a().a(url).c();
            addHeaders(request, headers);
            // The body is passed to the builder as an Object.
            if (body != null) request.a(body);
            client.getClient().a(request.d()).a(new CallbackAdapter(listener));
        } catch (Exception e) {
            HttpLogger.error("Delete enqueue error:" + e.getMessage());
            listener.onFailure(0, e.getMessage());
        }
    }
}
