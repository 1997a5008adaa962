/*
 * Runs the user's own profile screen. onCreate builds the themed layout, a crop result launcher
 * and a photo picker, then hands the views and helpers to ProfilePresenter, which does the view
 * work. A picked photo goes through ChatDataHelper.cropAvatar into cropLauncher. Its result
 * reaches handleImageResult, which either opens the cropper or saves and uploads the avatar, and
 * RefreshCallback or UploadCallback reports the upload back. A broadcast receiver and an EventBus
 * subscription live only between onStart and onStop. onActivityResult routes results from other
 * screens by request code.
 */
package com.velbetro.sayhi.profile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import app.chat.MessageParser;
import app.chat.ServerUrls;
import app.chat.ui.ChatListBinder;
import app.match.MainScreenController;
import app.match.Navigator;
import app.profile.ProfilePresenter;
import app.request.UploadRequest;
import app.theme.ThemeHelper;
import app.util.NavTransitions;
import app.util.PermissionHelper;
import app.util.PhotoCapture;
import app.util.LogUtil;
import app.util.StatusCode;
import app.util.Util;

import chat.model.UserProfile;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.SwipeActionBarActivity;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.crop.CropImageActivity;

import live.hala.R;

import org.greenrobot.eventbus.ThreadMode;

public class MyProfileActivity extends SwipeActionBarActivity  {

	private final static String TAG = "MyProfileActivity";

	/** Request code for settings sub-activity */
	private static final int REQUEST_CODE_SETTINGS = 999;

	/**
	 * Set once in onCreate; UploadResultRunnable reaches it through getPresenter to refresh after
	 * an upload.
	 */
	private ProfilePresenter profilePresenter;

	private PhotoCapture imagePicker;
	/**
	 * Serves both the picker step and the crop step, so both results arrive in handleImageResult;
	 * it is registered in onCreate because the activity result API requires registration before
	 * the activity is started.
	 */
	private androidx.activity.result.ActivityResultLauncher        cropLauncher;

	/**
	 * Cleared in onPause and set in onResume; it starts true, so an error broadcast arriving
	 * before the first onResume is still shown.
	 */
	boolean resumed = true;

	/**
	 * Stays null until onCreate, which is why onRequestPermissionsResult checks it before
	 * delegating.
	 */
	private PermissionHelper permissionHelper = null;

	/**
	 * Package-level static accessors let the helper runnables in this package reach the private
	 * presenter and refresh method without making them public.
	 */
	static ProfilePresenter getPresenter(final MyProfileActivity activity) {
		return activity.profilePresenter;
	}

	static void requestRefresh(final MyProfileActivity activity) {
		activity.refreshProfile();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// force portrait, except on API 26
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		MainScreenController.setupStatusBar(this);

		final var rootView = ThemeHelper.inflateThemed(this, R.layout.my_profile);
		ChatListBinder.applyInsetsTo(rootView, rootView.findViewById(R.id.toolbar));

		permissionHelper = new PermissionHelper(this);

		cropLauncher = registerForActivityResult(
				new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
				result -> handleImageResult(result)
		);

		imagePicker = new PhotoCapture(this, (uri, isGif) -> onPhotoPicked(uri, isGif));

		profilePresenter = new ProfilePresenter(this, rootView, permissionHelper, imagePicker);
	}

	private void handleImageResult(androidx.activity.result.ActivityResult result) {
		// A missing result or data intent ends here, so even a RESULT_OK without data uploads
		// nothing.
		if(result == null || result.getData() == null) return;

		switch (result.getResultCode()) {
			case Activity.RESULT_OK:
				// The static flag picks the upload path. When true, the avatar is copied to a file
				// named from the session token and uploaded by Uri, with RefreshCallback reloading
				// the profile on status 0. When false, a scaled copy is saved and uploaded by a
				// name prefixed with ServerUrls.unusedB.
				if (ProfilePresenter.uploadFromUri) {
					final var filename = MessageParser.buildIconName(ServerStub.sessionToken);

					try{
						final var uri = Util.copyAvatarFromUri(this, result.getData().getData(), filename);
						UploadRequest.upload(this, uri, null, new RefreshCallback(this));
					}catch(Exception e){
						e.printStackTrace();
					}
				} else {
					final var filename = MessageParser.buildIconName(ServerStub.sessionToken);
					try{
						Util.saveScaledAvatar(this, result.getData().getData(), filename);
						// Only this path shows the waiting dialog; UploadResultRunnable dismisses
						// it whatever status comes back.
						ChatDataHelper.showWaitingDialog(this, R.string.please_wait);
						final String[] names = {ServerUrls.unusedB+filename};
						UploadRequest.upload(this, null, names, new UploadCallback(this, this));
					}catch(Exception e){
						e.printStackTrace();
					}
				}

				break;
			case 19522: // image picked, open the cropper
				final Intent i = new Intent(this, CropImageActivity.class);
				// Every extra of the returned intent is forwarded, and the same launcher is used,
				// so the cropper's RESULT_OK comes back into the branch above.
				i.putExtras(result.getData());
				cropLauncher.launch(i);
				break;
		}
	}

	private void onPhotoPicked(final Uri uri, final boolean isGif) {
		try{
			ChatDataHelper.cropAvatar(this, uri, cropLauncher);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void refreshProfile() {
		// Reached through requestRefresh after a successful upload by Uri.
		profilePresenter.refresh(false, true);
	}

	/**
	 * Exceptions are caught and logged, so a malformed broadcast cannot crash the screen.
	 */
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context c, final Intent i) {
			final var context = MyProfileActivity.this;
			try {
				final String action = i.getAction();
				if (action.equals("live.aha.emsg")) {

					// The resumed check applies only to this action; the other action below shows
					// its toast even while paused.
					if (!resumed) {
						return; // ignored while paused
					}

					final var dataType = i.getIntExtra("live.aha.dt", -1);
					// A value of -1 means the extra was absent; that case shows the "live.aha.dt2"
					// text or a plain "error". For an unlisted code such as 500 with no text
					// extra, the toast reads "code:500".
					if (dataType != -1) {
						if (dataType == 192) {

							Util.showLongToastRes(context, R.string.error_action_too_fast);

						} else if (dataType == 103) {

							LogUtil.logInfo(TAG, "todo make it dispear");

						} else if (dataType == 128) {

							LogUtil.logError(TAG, "error 128!!!!!!");
							Util.showLongToastRes(context, R.string.error_try_later);

						} else if (dataType == 404) {

							Util.showLongToastRes(context, R.string.please_update_to_latest_version);
							ChatDataHelper.openMarketPage(context);
							// Closes the profile after sending the user to the store page.
							finish();

						} else {

							final String d = i.getStringExtra("live.aha.dt2");
							if (d != null) {
								Util.showLongToast(context, d);
							} else {
								Util.showLongToast(context, "code:" + dataType);
							}
						}
					} else {
						final String d = i.getStringExtra("live.aha.dt2");
						if (d != null) {
							Util.showLongToast(context, d);
						} else {
							Util.showLongToast(context, "error");
						}
					}

				} else if (action.equals("aha.asdnm")) {
					Util.showLongToast(context, i.getStringExtra("live.aha.dt"));
				}
			} catch (final Exception e) {
				LogUtil.logError(TAG, "ERROR in onReceive");
				e.printStackTrace();
			}
		}
	};

	private final IntentFilter receiverFilter;

	{
		// Built in an instance initializer so the filter exists before onStart registers the
		// receiver with it.
		receiverFilter = new IntentFilter();
		receiverFilter.addAction("live.aha.emsg");
		receiverFilter.addAction("aha.avtard");
		receiverFilter.addAction("aha.asdnm");
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.my_profile, menu);
		return true;
	}


	/**
	 * Because the subscription is sticky, an event posted before register in onStart is still
	 * delivered. Removing it stops it from being delivered again on a later registration. Only
	 * value 88 changes the view: it sets the VIP label and hides the hint.
	 */
	@org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onMessageEvent(final StatusCode statusCode) {
		org.greenrobot.eventbus.EventBus.getDefault().removeStickyEvent(statusCode);
		if (statusCode.value == 88) {
			((TextView) findViewById(R.id.tv_subscribe_vip)).setText(R.string.vip_subscribed);
			findViewById(R.id.tv_hint_vip).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			NavTransitions.finishWithTransition(MyProfileActivity.this);
			return true;
		} else if (id == R.id.menu_settings) {
			Navigator.openSettings(this);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		try {

			// Each handled request code returns early, so only unknown codes reach super;
			// exceptions and NoClassDefFoundError from any branch are logged instead of thrown.
			switch (requestCode) {
				case 101: {
					if (resultCode == Activity.RESULT_OK) {
						try {
							profilePresenter.reload();
						} catch (final Exception e) {
							LogUtil.logErrorWithException(TAG, "ERROR in onActivityResult", e);
						} catch (final NoClassDefFoundError e) {
							LogUtil.logError(TAG, "NoClassDefFoundError");
						}
					}

					return;
				}
				case 103: {
					if (resultCode == Activity.RESULT_OK) {
						Navigator.openSelfiePreview(this, data, false);
					}

					return;
				}

				case 104: {
					// Raw code 1 opens the selfie setup, RESULT_CANCELED forces a refresh, and
					// anything else does nothing.
					if (resultCode == 1) {
						Navigator.openSetSelfie(this);
					} else if(resultCode  == Activity.RESULT_CANCELED) {
						profilePresenter.refresh(true, true);
					}

					return;
				}

				// On success, the username button shows the account id that ServerStub holds at
				// that moment.
				case 1242: {
					if (resultCode == Activity.RESULT_OK) {
						((Button) findViewById(R.id.tv_my_username)).setText(ServerStub.lastAccountId);
					}

					return;
				}

				case MyProfileActivity.REQUEST_CODE_SETTINGS: {
					if (resultCode == Activity.RESULT_OK) {
						return;
					}
					// The codes 168 and 1 are passed on unchanged to this screen's caller before
					// it closes.
					if (resultCode == 168) {
						setResult(168);
						finish();
					} else if (resultCode == 1) {
						setResult(1);
						finish();
					} else {
						LogUtil.logInfo(TAG, "settings not refreshed ch view");
					}

					return;
				}
				case 939:{
					if (resultCode == Activity.RESULT_OK) {
						// Rebuilds the hobby tags from the JSON held in ServerStub.lastImagePath.
						ChatListBinder.bindHobbyTags(this, UserProfile.hobbyNamesFromJson(this, ServerStub.lastImagePath));
					}
					return;
				}
			}

			super.onActivityResult(requestCode, resultCode, data);

		} catch (final Exception e) {

			LogUtil.logErrorWithException(TAG, "ERROR in onActivityResult", e);
		} catch (final NoClassDefFoundError e) {
			LogUtil.logError(TAG, "NoClassDefFoundError");
		}
	}

	@Override
	protected void onPause() {
		this.resumed = false;
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(
			final int requestCode,
			final String[] permissions,
			final int[] grantResults) {
		// The helper gets the first chance at the result; super sees it only when the helper is
		// absent or returns false.
		if (permissionHelper == null
				|| !permissionHelper.onRequestPermissionsResult(
				requestCode,
				permissions,
				grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		this.resumed = true;
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// With RECEIVER_NOT_EXPORTED, broadcasts from other apps are not delivered; the
		// registration is paired with unregisterReceiver in onStop.
		ContextCompat.registerReceiver(this, messageReceiver, receiverFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		org.greenrobot.eventbus.EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(messageReceiver);

		org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
	}
}
