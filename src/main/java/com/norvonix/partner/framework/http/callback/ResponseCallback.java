package com.norvonix.partner.framework.http.callback;

import com.norvonix.partner.framework.util.JsonParser;

import java.lang.reflect.ParameterizedType;

/**
 * Parses the body with Gson into T, the type argument of the caller's subclass, e.g.
 * {@code new ResponseCallback<Login>() {...}}. A body that does not parse gives null.
 */
public abstract class ResponseCallback<T> extends RequestCallback {

    public abstract void onSuccess(int statusCode, T response);

    @Override
    @SuppressWarnings("unchecked")
    public void onResponse(int statusCode, String body) {
        Class<T> type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
        onSuccess(statusCode, JsonParser.fromJson(body, type));
    }
}
