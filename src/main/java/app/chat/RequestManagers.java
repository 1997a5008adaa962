package app.chat;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Various Utility methods for working with AppRequestManager objects tied to Android lifecycle classes.
 */
public abstract class RequestManagers {

    /**
     * @see Glide#with(Activity)
     */
    public static AppRequestManager with(Activity activity) {
        // The cast assumes Glide returns an AppRequestManager; any other manager type throws
        // ClassCastException here.
        return (AppRequestManager) Glide.with(activity);
    }

    /**
     * @see Glide#with(Context)
     */
    public static AppRequestManager with(Context context) {
        return (AppRequestManager) Glide.with(context);
    }

    /**
     * @see Glide#with(Fragment)
     */
    public static AppRequestManager with(Fragment fragment) {
        return (AppRequestManager) Glide.with(fragment);
    }

    /**
     * @see Glide#with(FragmentActivity)
     */
    public static AppRequestManager with(FragmentActivity activity) {
        return (AppRequestManager) Glide.with(activity);
    }

}
