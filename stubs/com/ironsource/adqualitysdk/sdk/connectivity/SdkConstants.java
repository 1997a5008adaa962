// Stand-in for the ad-quality SDK: its constants.
package com.ironsource.adqualitysdk.sdk.connectivity;

final class SdkConstants {
    /** The key that JsonUtils drops from the JSON it copies or merges on request. */
    static final String EXCLUDED_KEY = "excluded";

    private SdkConstants() {
    }
}
