// Stand-in for the ad-quality SDK: the outcome of a reported event.
package com.ironsource.adqualitysdk.sdk.connectivity;

public interface ResultCallback {
    void onSuccess(EventResult result);

    void onFailure(EventResult result, String message);
}
