// Stand-in for the ad-quality SDK: logs its caught errors (the SDK's error reports are not sent).
package com.ironsource.adqualitysdk.sdk.connectivity;

final class ErrorLogger {

    private ErrorLogger() {
    }

    static void log(String tag, String message, Throwable error, boolean report) {
        Logger.logException(tag, message, error, report);
    }

    static void logError(String tag, String message, Throwable error, boolean report) {
        Logger.logException(tag, message, error, report);
    }
}
