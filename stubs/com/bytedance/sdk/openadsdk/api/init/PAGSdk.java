// Stand-in for the Pangle ads SDK (PAGSdk): there is no ad service here, so init always fails.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;

public final class PAGSdk {

    /** Error code given to every failed init and load: no ad service is available. */
    public static final int NO_AD_SERVICE = -1;

    public interface PAGInitCallback {
        void success();

        void fail(int code, String msg);
    }

    private PAGSdk() {
    }

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        if (callback != null) {
            callback.fail(NO_AD_SERVICE, "no ad service for app " + config.getAppId());
        }
    }
}
