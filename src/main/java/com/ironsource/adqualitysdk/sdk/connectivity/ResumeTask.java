/*
 * Task with two roles, chosen by its constructor. Built with a tracker and an activity, it marks
 * the tracker as pending resume and notifies the tracker's listener. Built with a ResumeStep, it
 * restarts the dispatcher's loop when the loop is idle and updaters are queued.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.app.Activity;

import java.util.HashMap;

final class ResumeTask extends ReceiverTask {
    private ResumeStep step;
    private Activity activity;
    private ActivityLifecycleTracker owner;

    ResumeTask(ResumeStep step) {
        this.step = step;
    }

    ResumeTask(ActivityLifecycleTracker activityLifecycleTracker, Activity activity2) {
        this.owner = activityLifecycleTracker;
        this.activity = activity2;
    }

    @Override
    public final void run() {
        // Only the two-argument constructor sets owner, so a non-null owner selects the tracker
        // role.
        if (owner != null) {
            runTask();
            return;
        }
        FrameDispatcher dispatcher = step.stopTask.dispatcher;
        if (!dispatcher.scheduled && !new HashMap<>(dispatcher.pendingTasks).isEmpty()) {
            dispatcher.scheduled = true;
            TaskRunner.execute(new DispatchTask(dispatcher));
        }
    }

    @Override
    public final void runTask() {
        // The flag is set before the listener call, so the listener already sees it as true; a
        // null listener only skips the notification.
        this.owner.pendingResume = true;
        if (this.owner.listener != null) {
            this.owner.listener.onResumeDelayed(this.activity);
        }
    }
}
