// Stand-in for the ad-quality SDK: the shared state of its string decoders. The SDK hides its strings; its cipher is not rebuilt here.
package com.ironsource.adqualitysdk.sdk.connectivity;

final class CipherState {
    static final Object lock = new Object();
    static int position;
    static int offset;
    static int keyOffset;
    static int key;
    static int index;

    private CipherState() {
    }

    static char[] transform(long key, char[] chars, int seed) {
        throw new UnsupportedOperationException("the ad-quality SDK's string cipher");
    }

    static char[] process(long key, char[] chars, int seed) {
        return transform(key, chars, seed);
    }
}
