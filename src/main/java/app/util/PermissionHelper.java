package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import live.hala.R;

/**
 * Asks for one runtime permission at a time for an activity. The activity hands its
 * onRequestPermissionsResult to this helper, which answers the callback registered under the
 * request code.
 */
public class PermissionHelper {

    public interface PermissionCallback {
        /**
         * @param permission the request code given to requestPermission
         * @param result     PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED
         */
        void onPermissionResult(int permission, int result);

        /**
         * Shown before asking again after a denial; an empty text asks at once.
         */
        String getRationaleMessage(int permission);

        /**
         * Shown after a denial, with a button to the app's settings; an empty text shows nothing.
         */
        String getDeniedMessage(int permission);
    }

    private final Activity activity;
    private final SparseArray<PermissionCallback> pending = new SparseArray<>();

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * A permission already held is answered at once with PERMISSION_GRANTED.
     */
    public void requestPermission(final String permission, final int requestCode, final PermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionResult(requestCode, PackageManager.PERMISSION_GRANTED);
            return;
        }
        pending.put(requestCode, callback);
        final String rationale = callback.getRationaleMessage(requestCode);
        if (rationale != null && rationale.length() > 0
                && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, (dialog, which) ->
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        pending.remove(requestCode);
                        callback.onPermissionResult(requestCode, PackageManager.PERMISSION_DENIED);
                    })
                    .show();
            return;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * @return false when no request of this helper has the code, so the activity handles it
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final PermissionCallback callback = pending.get(requestCode);
        if (callback == null) {
            return false;
        }
        pending.remove(requestCode);
        final int result = grantResults != null && grantResults.length > 0
                ? grantResults[0] : PackageManager.PERMISSION_DENIED;
        if (result != PackageManager.PERMISSION_GRANTED) {
            final String denied = callback.getDeniedMessage(requestCode);
            if (denied != null && denied.length() > 0) {
                new AlertDialog.Builder(activity)
                        .setMessage(denied)
                        .setPositiveButton(R.string.action_settings, (dialog, which) ->
                                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", activity.getPackageName(), null))))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        }
        callback.onPermissionResult(requestCode, result);
        return true;
    }
}
