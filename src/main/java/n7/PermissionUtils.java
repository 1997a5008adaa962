package n7;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PermissionUtils {

    /**
     * True when no screen can show this app's details in the system settings, so a screen whose
     * permission was refused for good can only close.
     */
    public static boolean shouldFinish(Activity activity) {
        final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.fromParts("package", activity.getPackageName(), null));
        return intent.resolveActivity(activity.getPackageManager()) == null;
    }
}
