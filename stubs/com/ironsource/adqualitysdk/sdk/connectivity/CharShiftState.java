// Stand-in for the ad-quality SDK: the shared state of one of its string decoders.
package com.ironsource.adqualitysdk.sdk.connectivity;

final class CharShiftState {
    static final Object lock = new Object();
    static int index;
    static char current;
    static int rotation;

    private CharShiftState() {
    }
}
