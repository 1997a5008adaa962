// Stand-in for the ad-quality SDK: a web view client that hands each page event to the SDK's
// client first and then to the one the web view had.
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class DelegatingWebViewClient extends WebViewClient implements WebViewHooks.WebViewCallback {
    private final WebViewClient original;
    private final WebViewClient client;

    DelegatingWebViewClient(WebViewClient original, WebViewClient client) {
        this.original = original;
        this.client = client;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        client.onPageStarted(view, url, favicon);
        if (original != null) {
            original.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        client.onPageFinished(view, url);
        if (original != null) {
            original.onPageFinished(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return client.shouldOverrideUrlLoading(view, url)
                || (original != null && original.shouldOverrideUrlLoading(view, url));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return client.shouldOverrideUrlLoading(view, request)
                || (original != null && original.shouldOverrideUrlLoading(view, request));
    }
}
