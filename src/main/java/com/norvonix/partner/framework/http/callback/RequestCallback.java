package com.norvonix.partner.framework.http.callback;

/**
 * What a request reports to. CallbackAdapter calls onResponse and onFailure on the main thread;
 * a request's own enqueue may call onFailure on the caller's thread.
 */
public abstract class RequestCallback {

    /**
     * Any answer from the server, whatever its status, with the body as text.
     */
    public abstract void onResponse(int statusCode, String body);

    /**
     * No answer: statusCode is 0 and errorMsg says why.
     */
    public abstract void onFailure(int statusCode, String errorMsg);

    /**
     * Bytes of an upload sent so far, called on the sending thread.
     */
    public void onProgress(long currentBytes, long totalBytes) {
    }
}
