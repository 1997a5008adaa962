package com.ironsource.adqualitysdk.sdk.connectivity;

import java.util.HashMap;

final class ResumeTask extends ReceiverTask {
    private ResumeStep step;

    ResumeTask(ResumeStep step) {
        this.step = step;
    }

    @Override
    public final void run() {
        FrameDispatcher dispatcher = step.stopTask.dispatcher;
        if (!dispatcher.scheduled && !new HashMap<>(dispatcher.pendingTasks).isEmpty()) {
            dispatcher.scheduled = true;
            TaskRunner.execute(new DispatchTask(dispatcher));
        }
    }
}
