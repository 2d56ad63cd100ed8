/*
 * Sends okhttp results to a RequestCallback. Reading happens on okhttp's thread, and each outcome
 * is then posted to HttpClient.mainHandler, so the callback always runs on the main thread.
 */
package com.norvonix.partner.framework.http.adapter;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.RequestCallback;
import com.norvonix.partner.framework.http.log.HttpLogger;

import java.io.IOException;

/**
 * The okhttp Callback of a request: reads the answer on okhttp's thread and hands it to the
 * RequestCallback on the main thread.
 */
public class CallbackAdapter implements Callback {

    /**
     * The callback that receives the single outcome of this call.
     */
    private RequestCallback callback;

    public CallbackAdapter(RequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        HttpLogger.error("onFailure:" + e.getMessage());
        // Logged at once on okhttp's thread, then handed to the callback on the main thread.
        HttpClient.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Status 0 stands for "no answer", apart from any real HTTP code.
                callback.onFailure(0, e.getMessage());
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            final int code = response.code();
            // string() reads the whole body and closes it here, off the main thread; only the
            // finished text and the code are posted.
            final String body = response.body().string();
            HttpClient.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(code, body);
                }
            });
        } catch (IOException e) {
            // A body that fails while being read is reported like a network failure, with status 0
            // and the exception's message.
            onFailure(call, e);
        }
    }
}
