/*
 * Static logging helpers: the debug, info, warning and class-message methods have empty bodies, so
 * what they are given is dropped. Only the error methods write, through Log.e, and those taking an
 * exception also print its stack trace.
 */
package app.util;

import android.util.Log;

public abstract class LogUtil {

    public static void logDebug(final String tag, String message) {
    }
    
    public static void logInfo(final String tag, String message) {
    }

    public static void logInfoWithClass(final Class cls, String msg) {
    }

    public static void logClassMessage(final Class cls, final String msg) {
    }

    public static void logExceptionOnly(final Class cls, final Exception e) {
    }

    public static void logWarning(final String tag, String message) {
    }
    
    public static void logError(final String tag, String message) {
    	Log.e(tag, message);
    }

    public static void logErrorWithClass(final Class cls, String message, final Exception e) {

    	// Uses the class's simple name as the tag and appends a run of "!" to the message; the
    	// stack trace goes through printStackTrace, not through Log.
    	Log.e(cls.getSimpleName(), message + "!!!!!!!!!!!!!");
    	e.printStackTrace(); 
    } 

    public static void logErrorWithException(final String tag, String message, final Exception e) {
    	Log.e(tag, message + "!!!!!!!!!!!!!!!!");
    	e.printStackTrace();
    }
    
    public static void logException(final String tag, final Exception e) {
        Log.e(tag, "ERROR! " + e.getMessage());
        e.printStackTrace();
    }

    /**
     * i, log and w forward to empty methods, so they produce no output; only e writes.
     */
    public static void i(final String tag, String message) {
        logInfo(tag, message);
    }

    public static void log(final String tag, String message) {
        logInfo(tag, message);
    }

    public static void w(final String tag, String message) {
        logWarning(tag, message);
    }

    public static void e(final String tag, String message, final Exception e) {
        logErrorWithException(tag, message, e);
    }
}
