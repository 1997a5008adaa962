/*
 * Reads the running device's Android API level and release name from Build.VERSION.
 */
package app.util;

import android.os.Build;

/**
 * The device's Android version.
 */
public class AndroidVersion {

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static String getRelease() {
        return Build.VERSION.RELEASE;
    }
}
