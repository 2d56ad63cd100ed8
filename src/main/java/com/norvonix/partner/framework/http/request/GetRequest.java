package com.norvonix.partner.framework.http.request;

import okhttp3.Request;

import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.adapter.CallbackAdapter;
import com.norvonix.partner.framework.http.callback.RequestCallback;
import com.norvonix.partner.framework.http.log.HttpLogger;

import java.util.Map;

public class GetRequest extends ParamRequest<GetRequest> {

    public GetRequest(HttpClient client) {
        super(client);
    }

    @Override
    public void enqueue(RequestCallback listener) {
        try {
            if (url == null || url.length() == 0)
                throw new IllegalArgumentException("url can not be null !");
            // The URL field itself is overwritten, so calling enqueue a second time appends the
            // params again.
            if (params != null && params.size() > 0)
                url = buildUrl(url, this.params);
            Request.Builder request = new Request.Builder().url(url).get();
            addHeaders(request, headers);
            if (body != null) request.tag(body);
            client.getClient().newCall(request.build()).enqueue(new CallbackAdapter(listener));
        } catch (Exception e) {
            HttpLogger.error("Get enqueue error:" + e.getMessage());
            listener.onFailure(0, e.getMessage());
        }
    }

    static String buildUrl(String url, Map<String, String> params) {
        StringBuilder stringBuffer = new StringBuilder();
        // A "?" is always added, even if the URL already has a query string.
        stringBuffer.append(url + "?");
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                // Keys and values are appended without URL encoding.
                stringBuffer.append(key).append("=").append(params.get(key)).append("&");
            }
        }
        // Removes the trailing "&", or the lone "?" when there are no params: {a=1,b=2} gives
        // "url?a=1&b=2".
        stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        return stringBuffer.toString();
    }
}
