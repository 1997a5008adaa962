/*
 * Process-wide singleton that holds the state shared by the dispatch tasks: the updater map, the
 * scheduled flag, the main-thread handler and the frame callback. Its public methods do no work
 * themselves; each one hands a task to TaskRunner, and those tasks read and write these fields.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.util.HashMap;

public final class FrameDispatcher {
    private static FrameDispatcher instance;
    Handler mainHandler;
    Choreographer.FrameCallback frameCallback;
    HashMap<Updater, ReceiverTask> pendingTasks;
    /**
     * True while a dispatch loop is active; the add and restart paths set it, and
     * ClearScheduledTask resets it to false.
     */
    boolean scheduled;
    ActivityLifecycleAdapter sourceListener;

    private FrameDispatcher() {
        pendingTasks = new HashMap<>();
        // Bound to the main looper, so each updater's update call runs on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized FrameDispatcher getInstance() {
        if (instance == null) {
            instance = new FrameDispatcher();
        }
        return instance;
    }

    public final void addTask(Updater updater) {
        TaskRunner.execute(new AddUpdaterTask(this, updater));
    }

    public final synchronized void stop() {
        TaskRunner.execute(new StopTask(this));
    }

    public final void removeTask(Updater updater) {
        TaskRunner.execute(new RemoveUpdaterTask(this, updater));
    }
}
