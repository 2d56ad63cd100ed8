package com.norvonix.partner.framework.http.network;

import android.content.Context;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import com.norvonix.partner.framework.http.log.HttpLogger;

import java.io.IOException;

/**
 * The network interceptor: sees each request as it goes on the wire and logs an answer that is
 * not a success.
 */
public class NetworkInterceptor implements Interceptor {

    private Context context;

    public NetworkInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        if (!response.isSuccessful()) {
            HttpLogger.error(request.method() + " " + request.url() + " -> " + response.code());
        }
        return response;
    }
}
