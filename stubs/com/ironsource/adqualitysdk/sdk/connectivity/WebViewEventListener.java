// Stand-in for the ad-quality SDK: told of a web view's pages, bridge messages and loads.
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.webkit.WebView;

public interface WebViewEventListener {
    void onPageChanged(WebView webView, String url);

    void onPageLifecycle(WebView webView);

    void onBridgeMessage(WebView webView, String prefix, String message);

    void onUrlLoading(WebView webView, String url, boolean navigated);
}
