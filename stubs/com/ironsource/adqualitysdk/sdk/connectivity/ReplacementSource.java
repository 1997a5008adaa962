// Stand-in for the ad-quality SDK: the script that WebViewInjector fills, and its values.
package com.ironsource.adqualitysdk.sdk.connectivity;

public interface ReplacementSource {
    String getScript();

    String getPrimary();

    String getSecondary();
}
