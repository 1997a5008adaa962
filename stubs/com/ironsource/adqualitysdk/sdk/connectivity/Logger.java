// Stand-in for the ad-quality SDK: its log, written to the Android log.
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.util.Log;

final class Logger {

    private Logger() {
    }

    static void logD(String tag, String message) {
        Log.d(tag, message);
    }

    static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    static void log(String tag, String message) {
        Log.d(tag, message);
    }

    static void logI(String tag, String message) {
        Log.i(tag, message);
    }

    static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    /** @param report whether the SDK would report it too; only such errors are logged as errors */
    static void logException(String tag, String message, Throwable error, boolean report) {
        if (report) {
            Log.e(tag, message, error);
        } else {
            Log.w(tag, message, error);
        }
    }
}
