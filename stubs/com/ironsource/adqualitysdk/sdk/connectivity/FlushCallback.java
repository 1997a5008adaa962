// Stand-in for the ad-quality SDK: runs what waits for a config.
package com.ironsource.adqualitysdk.sdk.connectivity;

interface FlushCallback {
    void flush();
}
