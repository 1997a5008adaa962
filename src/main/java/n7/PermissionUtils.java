package n7;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Permission screens that send the user to the system settings.
 */
public abstract class PermissionUtils {

    /**
     * True when the app's details screen in the system settings can't be shown from activity: the
     * activity is going away, or no settings app on the device handles the screen. The caller
     * then closes the activity instead.
     */
    public static boolean shouldFinish(Activity activity) {
        if (activity.isFinishing()) {
            return true;
        }
        final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        return i.resolveActivity(activity.getPackageManager()) == null;
    }
}
