// Stand-in for the ad-quality SDK: tells the registry when a page has fully loaded.
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class BridgeChromeClient extends WebChromeClient {
    private final WebViewRegistry owner;

    BridgeChromeClient(WebViewRegistry owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress == 100) {
            owner.onPageChanged(view, view.getUrl());
        }
    }
}
