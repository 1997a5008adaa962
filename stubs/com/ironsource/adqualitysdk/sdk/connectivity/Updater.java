// Stand-in for the ad-quality SDK: a job that FrameDispatcher runs on every frame.
package com.ironsource.adqualitysdk.sdk.connectivity;

public interface Updater {
    void update();
}
