/*
 * Watches a WebView's URL loads and page loads and forwards them to its WebViewRegistry. URLs
 * starting with the registry's bridgePrefix are consumed and passed on as bridge messages with the
 * prefix removed. Other URL loads are reported together with a flag telling whether the view has
 * navigated. Page start and page finish both report onPageLifecycle. The pageLoading, pageLoaded
 * and originalUrl fields carry that navigation state from one callback to the next.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class BridgeWebViewClient extends WebViewClient {
    private WebViewRegistry owner;
    private boolean pageLoaded = false;
    private boolean pageLoading = false;
    /**
     * Baseline original URL: the first one seen, or the one current at the last bridge message;
     * hasNavigated compares the view against it.
     */
    private String originalUrl = null;

    BridgeWebViewClient(WebViewRegistry webViewRegistry) {
        this.owner = webViewRegistry;
    }

    // True once a load has started and finished, or when the view's original URL differs from the remembered one.
    private boolean hasNavigated(WebView webView) {
        if ((this.pageLoading && this.pageLoaded) || (webView.getOriginalUrl() != null && this.originalUrl != null && !webView.getOriginalUrl().equals(this.originalUrl))) {
            return true;
        }
        return false;
    }

    private boolean handleBridgeUrl(WebView webView, String str) {
        if (!str.startsWith(this.owner.bridgePrefix)) {
            return false;
        }
        // Rebaselines to the page that issued the bridge call.
        this.originalUrl = webView.getOriginalUrl();
        String substring = str.substring(this.owner.bridgePrefix.length());
        this.owner.onBridgeMessage(webView, this.owner.bridgePrefix, substring);
        return true;
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        this.owner.onPageLifecycle(webView);
        this.pageLoading = false;
        this.pageLoaded = true;
        if (this.originalUrl == null) {
            this.originalUrl = webView.getOriginalUrl();
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        this.owner.onPageLifecycle(webView);
        this.pageLoading = true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
        if (handleBridgeUrl(webView, str)) {
            return true;
        }
        if (this.originalUrl == null) {
            this.originalUrl = webView.getOriginalUrl();
        }
        // hasNavigated is evaluated before the flags below are set, so it reflects state left by
        // earlier callbacks.
        this.owner.onUrlLoading(webView, str, hasNavigated(webView));
        this.pageLoaded = true;
        this.pageLoading = false;
        // Returning false lets the WebView load the URL itself.
        return false;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // The request-based overload delegates to the string version, so both entry points share
        // bridge handling.
        return shouldOverrideUrlLoading(webView, webResourceRequest.getUrl().toString());
    }
}
