/*
 * Hands the raw response body to onSuccess as text, whatever the status code, with no parsing.
 */
package com.norvonix.partner.framework.http.callback;

/**
 * Hands the body on as text.
 */
public abstract class StringCallback extends RequestCallback {

    public abstract void onSuccess(int statusCode, String response);

    @Override
    public void onResponse(int statusCode, String body) {
        onSuccess(statusCode, body);
    }
}
