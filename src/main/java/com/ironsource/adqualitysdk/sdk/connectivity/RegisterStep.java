/*
 * Registers the dispatcher's source listener with the activity callback registry. It then queues a
 * separate task that restarts the dispatch loop if the loop is idle and updaters are waiting.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import java.util.HashMap;

final class RegisterStep extends ReceiverTask {
    final StopTask stopTask;

    RegisterStep(StopTask stopTask) {
        this.stopTask = stopTask;
    }

    @Override
    public final void run() {
        ActivityCallbackRegistry.getInstance().register(stopTask.dispatcher.sourceListener);
        TaskRunner.execute(new ReceiverTask() {
            @Override
            public final void run() {
                FrameDispatcher dispatcher = stopTask.dispatcher;
                // This is the same guard used by AddUpdaterTask, so a loop that is already running
                // is left alone and no second loop starts.
                if (!dispatcher.scheduled && !new HashMap<>(dispatcher.pendingTasks).isEmpty()) {
                    dispatcher.scheduled = true;
                    TaskRunner.execute(new DispatchTask(dispatcher));
                }
            }
        });
    }
}
