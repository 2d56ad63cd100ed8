/*
 * Stand-in for the jsbridge library's web view client: when a page has loaded, puts in it the
 * page side of the bridge, WebViewJavascriptBridge.callHandler(name, data, callback), which
 * sends through BridgeWebView's interface object and gets the answer back by callback id.
 */
package com.github.lzyzsd.jsbridge;

import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    private static final String BRIDGE_SCRIPT = "(function() {"
            + "if (window.WebViewJavascriptBridge) { return; }"
            + "var callbacks = {}, next = 0;"
            + "window.WebViewJavascriptBridge = {"
            + "callHandler: function(name, data, callback) {"
            + "var id = '';"
            + "if (callback) { id = 'cb_' + (++next); callbacks[id] = callback; }"
            + "if (typeof data !== 'string') { data = JSON.stringify(data); }"
            + "window." + BridgeWebView.INTERFACE_NAME + ".send(name || '', data || '', id);"
            + "},"
            + "_answer: function(id, data) {"
            + "var callback = callbacks[id]; delete callbacks[id];"
            + "if (callback) { callback(data); }"
            + "}"
            + "};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));"
            + "})();";

    private BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(BRIDGE_SCRIPT, null);
        } else {
            webView.loadUrl("javascript:" + BRIDGE_SCRIPT);
        }
    }
}
