// Stand-in for the ad-quality SDK: the hooks it puts on a web view.
package com.ironsource.adqualitysdk.sdk.connectivity;

public final class WebViewHooks {

    private WebViewHooks() {
    }

    /** A client that the SDK has put on a web view. */
    public interface WebViewCallback {
    }
}
