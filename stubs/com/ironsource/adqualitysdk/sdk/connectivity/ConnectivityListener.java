// Stand-in for the ad-quality SDK: told when the network is back.
package com.ironsource.adqualitysdk.sdk.connectivity;

public interface ConnectivityListener {
    void onNetworkAvailable();
}
