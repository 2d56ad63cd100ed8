/*
 * Stand-in for the jsbridge library's default handler: answers a message that names no
 * registered handler by handing its data back to the page.
 */
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {

    @Override
    public void handler(String data, CallBackFunction function) {
        function.onCallBack(data);
    }
}
