package badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The unread count on the app's launcher icon, sent as the badge broadcast that badge-aware
 * launchers listen for.
 */
public class BadgeUpdater {

    private static final String ACTION_BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    private final Context context;
    private final ComponentName launcher;

    private BadgeUpdater(Context context, ComponentName launcher) {
        this.context = context;
        this.launcher = launcher;
    }

    /**
     * Null when the package has no launcher activity, which a badge could belong to.
     */
    public static BadgeUpdater getInstance(Context context) {
        final Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null) {
            return null;
        }
        return new BadgeUpdater(context, launch.getComponent());
    }

    /**
     * 0 clears the badge.
     */
    public void setCount(int count) {
        final Intent intent = new Intent(ACTION_BADGE);
        intent.putExtra("badge_count", Math.max(count, 0));
        intent.putExtra("badge_count_package_name", launcher.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        context.sendBroadcast(intent);
    }
}
