package com.norvonix.partner.framework.http.callback;

/**
 * The listener a ProgressResponseBody is given.
 */
public interface ProgressListener {
}
