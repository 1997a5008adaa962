// Stand-in for the ad-quality SDK: the shared state of its string decoders. The SDK hides its strings; its cipher is not rebuilt here.
package com.ironsource.adqualitysdk.sdk.connectivity;

final class DecoderState {
    static final Object lock = new Object();
    static int position;
    static int index;

    private DecoderState() {
    }

    static char[] prepare(long key, char[] chars, int seed) {
        throw new UnsupportedOperationException("the ad-quality SDK's string cipher");
    }
}
