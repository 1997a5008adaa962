/*
 * Clears the dispatcher's scheduled flag, so the next dispatch pass drops its frame callback
 * instead of posting it again.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

final class ClearScheduledTask extends ReceiverTask {
    private FrameDispatcher dispatcher;

    ClearScheduledTask(FrameDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        dispatcher.scheduled = false;
    }
}
