// Stand-in for the ad-quality SDK: reads a web view's clients and runs scripts in it.
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class WebViewBridge {

    private WebViewBridge() {
    }

    static WebViewClient getWebViewClient(WebView webView) {
        return webView.getWebViewClient();
    }

    static WebChromeClient getWebChromeClient(WebView webView) {
        return webView.getWebChromeClient();
    }

    static void injectScript(WebView webView, String script) {
        webView.evaluateJavascript(script, null);
    }
}
