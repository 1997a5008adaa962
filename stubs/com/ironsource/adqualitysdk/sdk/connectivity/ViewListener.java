// Stand-in for the ad-quality SDK: told of the views that appear and go.
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.view.View;

public interface ViewListener {
    void onViewAdded(View view);

    void onViewRemoved(View view);
}
