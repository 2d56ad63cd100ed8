package com.norvonix.partner.framework.http.request;

import okhttp3.Request;

import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.adapter.CallbackAdapter;
import com.norvonix.partner.framework.http.callback.RequestCallback;
import com.norvonix.partner.framework.http.log.HttpLogger;
import com.norvonix.partner.util.UrlEncoder;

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
            // The URL field is kept as set, so calling enqueue a second time sends the same query.
            String fullUrl = url;
            if (params != null && params.size() > 0)
                fullUrl = buildUrl(url, this.params);
            Request.Builder request = new Request.Builder().url(fullUrl).get();
            addHeaders(request, headers);
            if (tag != null) request.tag(tag);
            client.getClient().newCall(request.build()).enqueue(new CallbackAdapter(listener));
        } catch (Exception e) {
            HttpLogger.error("Get enqueue error:" + e.getMessage());
            listener.onFailure(0, e.getMessage());
        }
    }

    static String buildUrl(String url, Map<String, String> params) {
        StringBuilder urlBuilder = new StringBuilder();
        // A "?" starts the query, or an "&" joins the query string the URL already has.
        urlBuilder.append(url + (url.contains("?") ? "&" : "?"));
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                // Keys and values are URL-encoded; a null value is still sent as "null".
                urlBuilder.append(UrlEncoder.encode(key)).append("=")
                        .append(UrlEncoder.encode(String.valueOf(params.get(key)))).append("&");
            }
        }
        // Removes the trailing "&", or the lone "?" when there are no params: {a=1,b=2} gives
        // "url?a=1&b=2", and {q="a b&c"} gives "url?q=a+b%26c".
        urlBuilder.deleteCharAt(urlBuilder.length() - 1);
        return urlBuilder.toString();
    }
}
