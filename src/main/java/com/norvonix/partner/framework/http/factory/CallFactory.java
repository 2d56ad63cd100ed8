package com.norvonix.partner.framework.http.factory;

/**
 * What HttpClient.getCallFactory() hands out: the client's cookie jar and call control
 * (DefaultCallFactory).
 */
public interface CallFactory {
}
