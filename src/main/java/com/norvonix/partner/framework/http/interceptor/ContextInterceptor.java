package com.norvonix.partner.framework.http.interceptor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;

/**
 * The application interceptor that reads the device's state through the context: with no
 * network connected a call fails at once (the callback's onFailure) instead of trying.
 */
public class ContextInterceptor implements Interceptor {

    private Context context;

    public ContextInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            throw new IOException("network unavailable");
        }
        return chain.proceed(chain.request());
    }
}
