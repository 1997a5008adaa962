/*
 * Previews a selfie before upload: a screen-wide square of the main photo, a looping crossfade of
 * the extra photos in a thumbnail, and, when allowed, a name field. The OK button can first send
 * the name as a profile update. It then uploads the main photo file together with the extra paths
 * and closes the screen on success. The menu's retake item returns result 1 instead. When
 * ServerStub.lastSenderId is set, the screen first shows an image built from it and asks before
 * replacing it with the new photo.
 */
package live.hala.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import callback.UpdateListener;

import app.chat.OptionStore;
import app.chat.ServerUrls;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.SwipeActionBarActivity;

import common.customview.CircleBitmapDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import live.hala.R;

import app.match.MainScreenController;

import app.request.UpdateProfileRequest;
import app.request.UploadRequest;

import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.Util;

public class SelfiePreviewActivity extends SwipeActionBarActivity implements View.OnClickListener {

	/**
	 * Path of the photo to upload; it stays empty when the user declines the replacement dialog.
	 */
	private String photoPath;
	private String[] extraPaths;
	/**
	 * Kept so onDestroy can recycle the last decoded photo.
	 */
	private Bitmap selfieBitmap;
	private EditText nameInput;
	private boolean allowNameEdit;

	private void showPhoto(final ImageView imageView, final String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888 and drops alpha; decodeFile
		// returns null for an unreadable file, which clears the view.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		selfieBitmap = BitmapFactory.decodeFile(path, opts);
		imageView.setImageBitmap(selfieBitmap);
	}

	private void showSlideshow(
			final ImageView imageView,
	        final String[] paths) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		List<Drawable> drawables = new ArrayList<Drawable>();
		// Expects a non-null array; files that fail to decode are skipped, so the count below
		// covers only readable images.
		for (String path : paths) {
			Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
			if (bitmap != null) {
				drawables.add(new CircleBitmapDrawable(this, bitmap));
			}
		}

		// Two or more images start the slideshow, one is shown still, and none shows the default
		// avatar.
		if (drawables.size() > 1) {
			// A no-argument Handler binds to the calling thread's looper, which here is the main
			// thread.
			final Handler handler = new Handler();
			// Single-element arrays let SlideshowTask and FadeStep share and advance the same
			// indices, starting on images 0 and 1.
			final int[] current = new int[]{0};
			final int[] next = new int[]{1};

			final Runnable r = new SlideshowTask(
					SelfiePreviewActivity.this,
					drawables,
					current,
					next,
					imageView,
					handler);

			handler.postDelayed(r, 0L);
		} else if (drawables.size() ==1) {
			imageView.setImageDrawable(drawables.get(0));
		} else {
			imageView.setImageResource(R.drawable.avatar_unknown_default_hala);
		}
	}


	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
		 getMenuInflater().inflate(R.menu.menu_save, menu);
	     // The save item is reused and retitled as retake.
	     menu.findItem(R.id.action_save).setTitle(R.string.retake);
	     return super.onCreateOptionsMenu(menu);
    }

	@Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
    	int itemId = item.getItemId();
    	if (itemId == R.id.action_save) {
        	// Retake returns result 1 and closes the screen; both branches still go on to the
        	// superclass.
        	setResult(1);
            NavTransitions.finishWithTransition(this);
		} else if(itemId == android.R.id.home) {
            NavTransitions.finishWithTransition(this);
		}
		return super.onOptionsItemSelected(item);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.selfie_preview);
		MainScreenController.setupStatusBar(this);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.preview);

		final ImageView fullImage = (ImageView)findViewById(R.id.iv_full);
		// The full image becomes a square as wide as the screen.
		int sw = Util.getScreenWidth(this);
		ViewGroup.LayoutParams lp = fullImage.getLayoutParams();
		lp.height = sw;
		lp.width = sw;
		fullImage.setLayoutParams(lp);


		final ImageView thumbView = (ImageView)findViewById(R.id.iv);

		nameInput = (EditText)findViewById(R.id.et_name);

		nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Done hides the keyboard and consumes the event; other actions return false, so
				// default handling applies.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					Util.hideKeyboard(SelfiePreviewActivity.this, nameInput);
					return true;
				}

				return false;
			}

		});

		final Intent intent = getIntent();
		this.allowNameEdit = intent.getBooleanExtra("live.aha.dt3", false);

        // Starts empty so the length check in onClick has a value even when the replacement dialog
        // is declined.
        this.photoPath = "";
        String newPhotoPath = intent.getStringExtra("live.aha.dt");
        extraPaths = intent.getStringArrayExtra("live.aha.dt2");

		// With no lastSenderId, the new photo is used directly. Otherwise the image built from
		// ServerUrls.unusedB and lastSenderId is shown, and the new photo replaces it only if the
		// user confirms; declining keeps photoPath empty.
		if (TextUtils.isEmpty(ServerStub.lastSenderId)) {
			photoPath = newPhotoPath;

			if(!TextUtils.isEmpty(newPhotoPath)){
				showPhoto(fullImage, photoPath);
			}
		} else {
			showPhoto(fullImage, ServerUrls.unusedB + ServerStub.lastSenderId);
			if(!TextUtils.isEmpty(newPhotoPath)){
				final SelfiePreviewActivity that = this;
				new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(
						R.string.profile_set_background).setPositiveButton(
						R.string.ok, (dialog, which) -> that.onBackgroundConfirmed(newPhotoPath, fullImage, dialog, which)).setNegativeButton(
						R.string.no, SelfiePreviewActivity::ignoreDialog).show();
			}

		}
		// Runs in both branches, using the array from "live.aha.dt2".
		showSlideshow(thumbView, extraPaths);

		if (!this.allowNameEdit) {
			// INVISIBLE hides the field but keeps its layout space.
			nameInput.setVisibility(View.INVISIBLE);
		}
        findViewById(R.id.bt_ok).setOnClickListener(this);
	}

	private static void ignoreDialog(DialogInterface dialog, int which) {

	}

	private void onBackgroundConfirmed(String newPhotoPath, ImageView fullImage, DialogInterface dialog, int which) {
		photoPath = newPhotoPath;
		showPhoto(fullImage, photoPath);
	}

	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	try {
    		if (selfieBitmap != null) {
    			selfieBitmap.recycle();
    			selfieBitmap = null;
    		}
		}catch (Exception e) {
			e.printStackTrace();
		}

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_ok) {
            // An empty trimmed name shows a toast, shakes the field and returns before any upload.
            if (this.allowNameEdit) {
            	final String name = nameInput.getEditableText().toString().trim();
            	if(name.length() == 0){
            		Util.showLongToastRes(this, R.string.error_name_empty);
            		nameInput.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            		return;
            	}

            	List<String> keys = new ArrayList<String>();
                List<String> vals = new ArrayList<String>();
                keys.add("n");
                vals.add(name);
                final SelfiePreviewActivity that = this;
                // The name update is not awaited, and the upload starts right after; only a result
                // of 0 stores the name in ServerStub.deviceId and OptionStore.
                UpdateProfileRequest.updateProfile(this, keys, vals, new UpdateListener() {

                    @Override
                    public void onUpdate(final int result, Object obj) {
                        if (result == 0) {
                            try {
                            	ServerStub.deviceId = name;
                            	OptionStore.saveUserInfo(that, name, -1L);
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                });
			}


            LogUtil.logInfo("SelfiePreviewAct", "will upload selfie...");
            ChatDataHelper.showWaitingDialog(this, R.string.please_wait);
            File file = null;
			// An empty photoPath passes a null file to the upload.
			if(photoPath.length() != 0){
				file = new File(photoPath);
			}
            final SelfiePreviewActivity that = this;
            UploadRequest.upload(
            	this,
				file,
				this.extraPaths,
				new UpdateListener() {
					@Override
					public void onUpdate(final int result, Object obj) {

						// The dialog is dismissed for every result. 0 closes the screen, 19235 and
						// 103 show network messages, and other codes leave the screen open with no
						// message.
						ChatDataHelper.dismissWaitingDialog();
						LogUtil.logInfo("SelfiePreviewAct", "upload result:" + result);
						if (result == 0) {
							LogUtil.logInfo("SelfiePreviewAct", "selfie link:" + ServerStub.lastMessageText);
							finish();
						} else if (result == 19235) {
							Util.showLongToastRes(that, R.string.error_network_not_available);
						} else if (result == 103) {
							Util.showLongToastRes(that, R.string.error_not_connected);
						}
					}
				});
        }
    }

}
