// Stand-in for the ad-quality SDK: a listener of the activities' lifecycle.
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.app.Application;

interface ActivityLifecycleListener extends Application.ActivityLifecycleCallbacks {
}
