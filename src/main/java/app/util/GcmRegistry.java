package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import live.hala.HalaActivity;

public abstract class GcmRegistry {

	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 */
	public static boolean isPlayServicesAvailable(final Context context) {
		// Any non-zero result returns false. The second check only decides whether to log.
		final int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode != com.google.android.gms.common.ConnectionResult.SUCCESS) {
			if (!com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				LogUtil.logInfo("GCM", "This device is not supported.");
			}
			return false;
		}
		return true;
	}


	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		// A missing package becomes an unchecked RuntimeException.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private static SharedPreferences getGcmPreferences(final Context context) {
		return context.getSharedPreferences(HalaActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 *
	 * @return registration ID, or empty string if there is no existing
	 * registration ID or the app version has changed.
	 */
	public static String getRegistrationId(final Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		// The empty string means "not registered" for every caller of this method.
		final String registrationId = prefs.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			LogUtil.logInfo("GCM", "Registration not found.");
			return "";
		}
		// Check if app was updated
		final int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		final int currentVersion = getAppVersion(context);
		// After an app update the stored ID is ignored, and callers get "" until
		// storeRegistrationId runs again.
		if (registeredVersion != currentVersion) {
			LogUtil.logInfo("GCM", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	public static void storeRegistrationId(Context context, String regId) {
		final Context appContext = context.getApplicationContext();
		final SharedPreferences prefs = getGcmPreferences(appContext);
		int appVersion = getAppVersion(appContext);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		// The version is stored with the ID so getRegistrationId can reject the ID after an
		// update.
		editor.putInt("appVersion", appVersion);
		editor.apply();
	}

}
