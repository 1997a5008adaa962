// Stand-in for the ad-quality SDK: the shared state of one of its string decoders.
package com.ironsource.adqualitysdk.sdk.connectivity;

final class ByteScratch {
    static final Object lock = new Object();
    static int total;
    static int length;

    private ByteScratch() {
    }
}
