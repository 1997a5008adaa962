// Stand-in for the ad-quality SDK: the shared state of one of its string decoders.
package com.ironsource.adqualitysdk.sdk.connectivity;

final class DecodeState2 {
    static final Object lock = new Object();
    static int index;
    static int mode;
    static char current;
    static char previous;
    static int count;

    private DecodeState2() {
    }
}
