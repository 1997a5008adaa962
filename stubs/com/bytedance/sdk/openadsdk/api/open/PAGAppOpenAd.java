// Stand-in for the Pangle ads SDK (PAGAppOpenAd): there is no ad service here, so every load
// answers that no ad is available and no ad object is ever made.
package com.bytedance.sdk.openadsdk.api.open;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

public final class PAGAppOpenAd {
    private PAGAppOpenAdInteractionListener listener;

    private PAGAppOpenAd() {
    }

    public static void loadAd(String slotId, PAGAppOpenRequest request, PAGAppOpenAdLoadListener listener) {
        listener.onError(PAGSdk.NO_AD_SERVICE, "no ad available for " + slotId);
    }

    public void setAdInteractionListener(PAGAppOpenAdInteractionListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        throw new IllegalStateException("no ad loaded");
    }
}
