/*
 * Encodes and decodes URL query values as UTF-8 with the java.net classes. These use form
 * encoding, so a space becomes "+" and decode turns "+" back into a space.
 */
package com.norvonix.partner.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * UTF-8 URL encoding of query values.
 */
public class UrlEncoder {

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is only rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}
