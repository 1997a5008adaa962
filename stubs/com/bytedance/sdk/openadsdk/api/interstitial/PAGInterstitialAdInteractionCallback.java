// Stand-in for the Pangle ads SDK (PAGInterstitialAdInteractionCallback): events of a shown
// interstitial; the app overrides the ones it needs.
package com.bytedance.sdk.openadsdk.api.interstitial;

public abstract class PAGInterstitialAdInteractionCallback {

    public void onAdDismissed() {
        // no default action: the app's subclass decides what a dismissal does
    }
}
