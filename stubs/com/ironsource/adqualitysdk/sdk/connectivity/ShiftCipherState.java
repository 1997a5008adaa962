// Stand-in for the ad-quality SDK: the shared state of one of its string decoders.
package com.ironsource.adqualitysdk.sdk.connectivity;

final class ShiftCipherState {
    static final Object lock = new Object();
    static int position;
    static char current;
    static int rotation;

    private ShiftCipherState() {
    }
}
