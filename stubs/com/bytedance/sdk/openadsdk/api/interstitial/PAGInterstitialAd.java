// Stand-in for the Pangle ads SDK (PAGInterstitialAd): there is no ad service here, so every load
// answers that no ad is available and no ad object is ever made.
package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

public final class PAGInterstitialAd {
    private PAGInterstitialAdInteractionCallback callback;

    private PAGInterstitialAd() {
    }

    public static void loadAd(String placementId, PAGInterstitialRequest request,
                              PAGInterstitialAdLoadListener listener) {
        listener.onError(PAGSdk.NO_AD_SERVICE, "no ad available for " + placementId);
    }

    public void setAdInteractionCallback(PAGInterstitialAdInteractionCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        throw new IllegalStateException("no ad loaded");
    }
}
