// Stand-in for the ad-quality SDK: the base of its tasks.
package com.ironsource.adqualitysdk.sdk.connectivity;

abstract class ReceiverTask implements Runnable {

    /** Runs the task; tasks that hold their work in run() need nothing more. */
    public void runTask() {
        run();
    }
}
