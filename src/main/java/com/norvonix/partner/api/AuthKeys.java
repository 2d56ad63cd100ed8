/*
 * Holds one public string constant, TOKEN_KEY, shared as a key.
 */
package com.norvonix.partner.api;

public class AuthKeys {
    public static final String TOKEN_KEY = "com.norvonix.partner.refresh.token";
}
