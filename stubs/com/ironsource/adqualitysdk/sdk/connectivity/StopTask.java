// Stand-in for the ad-quality SDK: stops the frame dispatcher and drops its jobs.
package com.ironsource.adqualitysdk.sdk.connectivity;

final class StopTask extends ReceiverTask {
    final FrameDispatcher dispatcher;

    StopTask(FrameDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        dispatcher.pendingTasks.clear();
        dispatcher.scheduled = false;
    }
}
