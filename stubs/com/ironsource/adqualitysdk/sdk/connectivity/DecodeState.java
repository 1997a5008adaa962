// Stand-in for the ad-quality SDK: the shared state of one of its string decoders.
package com.ironsource.adqualitysdk.sdk.connectivity;

final class DecodeState {
    static final Object LOCK = new Object();
    static int key;
    static int index;

    private DecodeState() {
    }
}
