// Stand-in for Firebase Crashlytics' internal CrashlyticsWorkers (not in firebase-crashlytics 18.4.3,
// the version in the pom): only the thread check, which reports blocking work on the main thread.
package com.google.firebase.crashlytics.internal.concurrency;

import android.os.Looper;

import com.google.firebase.crashlytics.internal.Logger;

public final class CrashlyticsWorkers {
    private CrashlyticsWorkers() {
    }

    public static void checkBlockingThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Logger.getLogger().v("Blocking work must not run on the main thread, was called on "
                    + Thread.currentThread().getName() + ".");
        }
    }
}
