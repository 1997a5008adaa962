// Stand-in for the ad-quality SDK: takes a job off the frame dispatcher.
package com.ironsource.adqualitysdk.sdk.connectivity;

final class RemoveUpdaterTask extends ReceiverTask {
    private final FrameDispatcher dispatcher;
    private final Updater updater;

    RemoveUpdaterTask(FrameDispatcher dispatcher, Updater updater) {
        this.dispatcher = dispatcher;
        this.updater = updater;
    }

    @Override
    public final void run() {
        dispatcher.pendingTasks.remove(updater);
    }
}
