// Stand-in for the ad-quality SDK: receives a fetched config.
package com.ironsource.adqualitysdk.sdk.connectivity;

interface ConfigCallback {
    void onConfigReceived(String cacheKey, String config);
}
