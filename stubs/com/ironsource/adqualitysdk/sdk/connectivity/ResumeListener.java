// Stand-in for the ad-quality SDK: told when the app comes back and when it has left.
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.app.Activity;

public interface ResumeListener {
    void onResumed(Activity activity);

    void onResumeDelayed(Activity activity);
}
