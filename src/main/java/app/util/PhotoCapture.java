/*
 * Lets an activity get a photo from either the system image picker or a camera app, and hands the
 * resulting Uri to PhotoCallback. All three result launchers are registered in the constructor, so
 * the object must be built while the activity can still register them. A camera capture first
 * checks the camera permission. A denial leads to a rationale-aware dialog, and a grant launches
 * the camera into the fixed photoUri. takePhoto sets the frontCamera flag, which is read later
 * when the camera intent is built.
 */
package app.util;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import common.customview.ButtonAlertBuilder;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;
import androidx.activity.result.contract.ActivityResultContracts.TakePicture;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;

import live.hala.R;

import n7.PermissionUtils;

/**
 * Orchestrates gallery and camera photo capture.
 */
public class PhotoCapture {

	/**
	 * Receives a picked or captured image; both delivery paths in this class pass true for
	 * deleteOnCancel.
	 */
	public interface PhotoCallback {
		void onPhotoReady(Uri uri, boolean deleteOnCancel);
	}

	private final Context context;
	private final Uri photoUri;
	private final ActivityResultLauncher galleryLauncher;
	private final ActivityResultLauncher cameraLauncher;
	private final ActivityResultLauncher permissionLauncher;
	/**
	 * Read inside createIntent at launch time, so it reflects the latest takePhoto argument even
	 * when the launch happens later, after a permission grant.
	 */
	private boolean frontCamera = true;

	public PhotoCapture(FragmentActivity activity, PhotoCallback callback) {
		this.context = activity;
		this.photoUri = Util.getShareUri(activity, "photo");
		this.galleryLauncher = activity.registerForActivityResult(new PickVisualMedia(),
				uri -> deliverUri(callback, uri));
		this.cameraLauncher = activity.registerForActivityResult(new TakePicture() {
					@Override
					public Intent createIntent(android.content.Context context, Uri input) {
						Intent i = super.createIntent(context, input);
						// Hint various camera apps to open the front-facing lens
						if (frontCamera) {
							i.putExtra("android.intent.extras.CAMERA_FACING", 1);
							i.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
							i.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
						}
						return i;
					}
				},
				success -> onCameraResult(activity, callback, success));
		this.permissionLauncher = activity.registerForActivityResult(
				new RequestPermission(),
				granted -> onPermissionResult(activity, granted));
	}

	/**
	 * A null uri means the picker was closed without a choice, so nothing is delivered.
	 */
	private static void deliverUri(PhotoCallback callback, Uri uri) {
		if (uri != null) {
			callback.onPhotoReady(uri, true);
		}
	}

	/**
	 * A null result shows an error toast, false (capture cancelled or failed) does nothing, and
	 * true hands back photoUri, the target the camera was asked to write to.
	 */
	private void onCameraResult(FragmentActivity activity, PhotoCallback callback, Boolean success) {
		if (success == null) {
			Util.showShortToastRes(activity, R.string.error_invalid);
		} else if (success) {
			callback.onPhotoReady(photoUri, true);
		}
	}

	/**
	 * A null result is treated the same as a denial.
	 */
	private void onPermissionResult(FragmentActivity activity, Boolean granted) {
		if (granted == null || !granted) {
			showPermissionDialog(activity);
		} else {
			cameraLauncher.launch(photoUri);
		}
	}

	private void showPermissionDialog(FragmentActivity activity) {
		// When the system will not show a rationale, the dialog offers the app's settings page as
		// the route to grant the permission; otherwise only a short toast is shown.
		if (!ActivityCompat.shouldShowRequestPermissionRationale(
				activity, Manifest.permission.CAMERA)) {
			ButtonAlertBuilder builder = new ButtonAlertBuilder(activity, 0)
					.setIconRes(R.drawable.img_rise_big)
					.setBannerRes(R.drawable.alert_dialog_banner_bkg,
							R.drawable.alert_dialog_banner_img);
			builder.setCancelable(false).setTitle(R.string.notice)
					.setMessage(activity.getString(R.string.permission_camera_set_in_settings));
			// The dialog is shown before its buttons are attached, so both listeners can capture
			// the Dialog reference they dismiss.
			final Dialog dialog = builder.show();
			builder.setActionButtonRes(android.R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Depending on PermissionUtils.shouldFinish, OK either closes the activity or
					// opens the details settings screen for this package.
					if (PermissionUtils.shouldFinish(activity)) {
						activity.finish();
					} else {
						Intent i = new Intent();
						i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
						i.setData(Uri.fromParts("package", activity.getPackageName(), null));
						activity.startActivity(i);
					}
				}
			});
			builder.setCancelButton(android.R.string.cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		} else {
			Util.showShortToastRes(activity, R.string.permission_camera_title);
		}
	}

	public void pickFromGallery() {
		galleryLauncher.launch(new PickVisualMediaRequest.Builder().setMediaType(PickVisualMedia.ImageOnly.INSTANCE).build());
	}

	public void takePhoto(boolean front) {
		frontCamera = front;
		// Below API 23 the runtime check is skipped and the camera launches directly.
		if (AndroidVersion.getSdkInt() >= 23
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			permissionLauncher.launch(Manifest.permission.CAMERA);
		} else {
			cameraLauncher.launch(photoUri);
		}
	}
}
