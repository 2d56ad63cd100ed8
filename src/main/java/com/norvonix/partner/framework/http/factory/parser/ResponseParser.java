package com.norvonix.partner.framework.http.factory.parser;

/**
 * The parser DefaultCallFactory is built with; the callbacks parse the bodies themselves
 * (ResponseCallback).
 */
public class ResponseParser {
}
