/*
 * Detects an activity coming back after a pause and reports it to a ResumeListener. The
 * constructor registers a lifecycle adapter with ActivityCallbackRegistry. On a pause, a
 * ResumeTask is scheduled 500 ms later on a main-thread handler, and the other lifecycle events
 * clear the pending handler work. On resume, the listener gets the activity only if pendingResume
 * is already set, and the flag is then cleared. release() cancels pending tasks and unregisters
 * the adapter.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public final class ActivityLifecycleTracker {

    private ActivityLifecycleListener activityCallbacks;
    private Handler handler;
    ResumeListener listener;
    /**
     * Package-visible and handed to ResumeTask along with the tracker; this class only reads it
     * and resets it to false.
     */
    boolean pendingResume = false;

    public ActivityLifecycleTracker(ResumeListener resumeListener) {
        this.listener = resumeListener;
        // Bound to the main looper, so scheduled ResumeTasks run on the same thread that delivers
        // activity lifecycle callbacks.
        this.handler = new Handler(Looper.getMainLooper());
        // Captured so the anonymous adapter passes the outer tracker, not itself, to ResumeTask.
        final ActivityLifecycleTracker tracker = this;

        activityCallbacks = new ActivityLifecycleAdapter() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // A null token removes every pending message on this handler, including a
                // ResumeTask scheduled by an earlier pause.
                handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The task runs only if no other lifecycle event arrives within 500 ms, because
                // each of those events clears the handler.
                handler.postDelayed(new ResumeTask(tracker, activity), 500);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The flag is cleared before the listener is called, so a second resume does not
                // report again; the handler is cleared only after reporting.
                if (pendingResume) {
                    pendingResume = false;
                    if (listener != null) {
                        listener.onResumed(activity);
                    }
                }
                handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                handler.removeCallbacksAndMessages(null);
            }
        };

        ActivityCallbackRegistry.getInstance().registerListener(activityCallbacks);
    }

    /**
     * A second call only clears the handler, because the adapter field is set to null after
     * unregistering.
     */
    public final void release() {
        handler.removeCallbacksAndMessages(null);
        if (activityCallbacks != null) {
            ActivityCallbackRegistry.getInstance().unregisterListener(activityCallbacks);
            activityCallbacks = null;
        }
    }
}
