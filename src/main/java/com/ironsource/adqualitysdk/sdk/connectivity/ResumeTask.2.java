package com.ironsource.adqualitysdk.sdk.connectivity;

import android.app.Activity;

final class ResumeTask extends ReceiverTask {
    private Activity activity;
    private ActivityLifecycleTracker owner;

    ResumeTask(ActivityLifecycleTracker activityLifecycleTracker, Activity activity2) {
        this.owner = activityLifecycleTracker;
        this.activity = activity2;
    }

    @Override
    public final void runTask() {
        this.owner.pendingResume = true;
        if (this.owner.listener != null) {
            this.owner.listener.onResumeDelayed(this.activity);
        }
    }
}
