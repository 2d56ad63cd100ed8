/*
 * OkHttp calls authenticate after an authentication challenge such as a 401. It does not build a
 * retried request. Instead it broadcasts an intent with action AuthKeys.TOKEN_KEY so a receiver
 * can refresh the token, and the null return makes OkHttp hand the 401 response back to the
 * caller.
 */
package com.norvonix.partner.framework.auth;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import android.content.Context;
import android.content.Intent;

import com.norvonix.partner.api.AuthKeys;

import java.io.IOException;

public class TokenRefreshInterceptor implements Authenticator {
    private Context context;

    public TokenRefreshInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        // 发送一条刷新token的广播
        Intent intent = new Intent(AuthKeys.TOKEN_KEY);
        context.getApplicationContext().sendBroadcast(intent);
        // Route and response are never used; the method only broadcasts and then returns null.
        return null;
    }
}
