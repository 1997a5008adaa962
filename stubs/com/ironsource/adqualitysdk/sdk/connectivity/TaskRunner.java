// Stand-in for the ad-quality SDK: its task runner, a worker thread with a looper for the SDK's
// tasks and the main thread for the work on views.
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

final class TaskRunner {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Handler worker;

    static {
        HandlerThread thread = new HandlerThread("adquality");
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    private TaskRunner() {
    }

    /** Runs the task on the worker thread, at once when called there. */
    static void execute(Runnable task) {
        if (Looper.myLooper() == worker.getLooper()) {
            task.run();
        } else {
            worker.post(task);
        }
    }

    /** Queues the task on the worker thread, after what is waiting there. */
    static void post(Runnable task) {
        worker.post(task);
    }

    /** Queues the task on the main thread. */
    static void executeLater(Runnable task) {
        main.post(task);
    }

    /** Runs the task on the calling thread. */
    static void runNow(Runnable task) {
        task.run();
    }
}
