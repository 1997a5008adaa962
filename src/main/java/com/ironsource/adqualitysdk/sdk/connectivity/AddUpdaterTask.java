/*
 * Registers an updater with the shared dispatcher by wrapping it in a task that calls its update,
 * then starts the frame loop if none is running and work is queued.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import java.util.HashMap;

final class AddUpdaterTask extends ReceiverTask {
    final Updater updater;
    private FrameDispatcher dispatcher;

    AddUpdaterTask(FrameDispatcher dispatcher, Updater updater) {
        this.dispatcher = dispatcher;
        this.updater = updater;
    }

    @Override
    public final void run() {
        // The map is keyed by the updater, so adding the same updater again replaces its wrapper
        // instead of queuing a second one.
        dispatcher.pendingTasks.put(updater, new ReceiverTask() {
            @Override
            public final void run() {
                updater.update();
            }
        });
        // The scheduled flag stops a second dispatch loop from starting while one is already
        // posting frames.
        if (!dispatcher.scheduled && !new HashMap<>(dispatcher.pendingTasks).isEmpty()) {
            dispatcher.scheduled = true;
            TaskRunner.execute(new DispatchTask(dispatcher));
        }
    }
}
