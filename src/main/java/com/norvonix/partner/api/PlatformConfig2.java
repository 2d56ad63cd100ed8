/*
 * Holds one public constant, PLATFORM, readable by name throughout the app.
 */
package com.norvonix.partner.api;

public class PlatformConfig2 {
    public static final String PLATFORM = "tianbao";
}
