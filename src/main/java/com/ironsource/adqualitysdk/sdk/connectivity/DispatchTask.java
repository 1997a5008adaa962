/*
 * Runs one pass of the frame loop. While the dispatcher is scheduled, it posts each queued updater
 * task to the main thread and re-arms itself through a frame callback, so it repeats every frame
 * until the flag is cleared.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.view.Choreographer;

import java.util.HashMap;

final class DispatchTask extends ReceiverTask {
    private FrameDispatcher dispatcher;

    DispatchTask(FrameDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        if (dispatcher.scheduled) {
            HashMap<Updater, ReceiverTask> pendingTasksCopy;

            // Iterating a copy means updaters added or removed during posting do not disturb this
            // loop.
            pendingTasksCopy = new HashMap<>(dispatcher.pendingTasks);
            for (Updater updater : pendingTasksCopy.keySet()) {
                dispatcher.mainHandler.post(pendingTasksCopy.get(updater));
            }

            // The callback is created once and reused each frame; the else branch drops it, so a
            // later restart builds a fresh one.
            if (null == dispatcher.frameCallback) {
                dispatcher.frameCallback = new FrameTicker(this);
            }

            Choreographer.getInstance().postFrameCallback(dispatcher.frameCallback);
        } else {
            dispatcher.frameCallback = null;
        }
    }
}
