// Stand-in for the ad-quality SDK: its error reports, written to the log (nothing is sent).
package com.ironsource.adqualitysdk.sdk.connectivity;

final class ErrorReporter {

    private ErrorReporter() {
    }

    static void report(String tag, String message, Throwable error, boolean report) {
        Logger.logException(tag, message, error, report);
    }
}
