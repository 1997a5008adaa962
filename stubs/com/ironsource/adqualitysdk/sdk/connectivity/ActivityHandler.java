// Stand-in for the ad-quality SDK: dismisses an activity it is handed.
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.app.Activity;

final class ActivityHandler {

    private ActivityHandler() {
    }

    static void handle(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
