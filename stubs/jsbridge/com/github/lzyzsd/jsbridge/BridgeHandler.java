/*
 * Stand-in for the jsbridge library's handler: Java code that a page calls by name.
 */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
