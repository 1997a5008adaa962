// Stand-in for the Pangle ads SDK (PAGInterstitialRequest): an interstitial ad request.
package com.bytedance.sdk.openadsdk.api.interstitial;

public class PAGInterstitialRequest {
}
