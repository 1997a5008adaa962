// Stand-in for the ad-quality SDK: the shared state of its block decoder. The SDK hides its strings; its cipher is not rebuilt here.
package com.ironsource.adqualitysdk.sdk.connectivity;

final class BlockCipherState {
    static final Object lock = new Object();
    static int index;
    static int left;
    static int right;

    private BlockCipherState() {
    }

    /** Reverses the order of the round keys in place. */
    static void reverseKeys(int[] keys) {
        for (int i = 0, j = keys.length - 1; i < j; i++, j--) {
            int swap = keys[i];
            keys[i] = keys[j];
            keys[j] = swap;
        }
    }

    static int roundFunction(int half) {
        throw new UnsupportedOperationException("the ad-quality SDK's string cipher");
    }
}
