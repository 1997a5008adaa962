/*
 * Lets the user view and change a local alias for a Buddy. The constructor stores the activity and
 * buddy, and onCreate calls setupViews, which fills the themed layout, prefills the input with the
 * current alias and routes both buttons to onClick. On confirm, onClick passes the buddy id and
 * the trimmed text to IMWrapper's loginWithPassword. When the callback reports code 0, the alias
 * is saved on the model on the UI thread, the listener is notified, a ProfileOthersNewActivity
 * host is reloaded and the dialog closes.
 */
package ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import callback.UpdateListener;
import app.theme.ThemeHelper;
import app.util.Util;

import chat.model.Buddy;

import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.TaskCallback;
import com.velbetro.sayhi.profile.ProfileOthersNewActivity;

import live.hala.R;

public class AliasDialog extends Dialog implements android.view.View.OnClickListener {

	private TextView title;
	/**
	 * The alias read when the views were set up, or null if the buddy had none; onClick compares
	 * against it to skip a request when nothing changed.
	 */
	private String originalName;
	
	public AliasDialog(Activity activity, Buddy model) {
		super(activity, R.style.dialog);
		// Dim the screen behind the dialog to 65 percent.
		Util.setDialogDimAmount(this, .65f);
		this.activity = activity;
		this.model = model;
	}

	private Activity activity;
	private Buddy model;
	private EditText input;
	/**
	 * Checked for null before each use, so the dialog works without a listener.
	 */
	private UpdateListener listener;

	private void setupViews() {
		ThemeHelper.setDialogContent(this, R.layout.dialog_set_alias);
		ThemeHelper.applyBackgroundColor(findViewById(R.id.total));
		input = (EditText) findViewById(R.id.et);
		ThemeHelper.tintEditText(input);
		
		title = (TextView) findViewById(android.R.id.text1);
		// The title joins the localized name label, a colon and the buddy's display name.
		title.setText(activity.getString(R.string.name)+":"+model.getDisplayName());
		String aliasName = model.getAliasName(activity);
		if ( aliasName != null ) {
			input.setText(aliasName);
			// Selecting the prefilled alias means the first keystroke replaces it rather than
			// appending to it.
			input.selectAll();
		}
		originalName = aliasName;
		View v;
		
		
		v = findViewById(android.R.id.button1);
		ThemeHelper.applyViewTint(v);
		v.setOnClickListener(this);
		
		v = findViewById(android.R.id.button2);
		ThemeHelper.applyViewTint(v);
		v.setOnClickListener(this);
		
		ImageView ivHeadIcon = (ImageView) findViewById(R.id.iv_icon);
		model.loadImageInto(getContext(), ivHeadIcon);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case android.R.id.button1:
			// Trimming makes whitespace-only input count as empty, so it takes the first branch
			// below.
			final String newAlias = input.getText().toString().trim();
			// An empty alias bypasses the unchanged check and is always sent, even when the buddy
			// had no alias before.
			if ( newAlias == null || newAlias.length()<=0) {
				IMWrapper.getInstance().loginWithPassword(activity, model.getBuddyId(), newAlias,false, new TaskCallback.TaskCallbackStub(){
					@Override
					public void onTaskResult(final int code, String reason){
						// The result may arrive off the main thread, so the save, toast, listener
						// call and dismiss are posted to the activity's UI thread.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									if ( code == 0) {
										model.saveAlias(activity, newAlias);
										Util.showLongToastRes(activity, R.string.action_succeed);
										if ( listener != null) {
											listener.onUpdate(0, null);
										}
										if ( activity instanceof ProfileOthersNewActivity) {
											((ProfileOthersNewActivity)activity).onReload();
										}
										dismiss();
									} else {
										Util.showLongToastRes(activity, R.string.error_try_later);
									}	
								} catch (Exception ex) {
									// A failure inside the UI-thread block is only printed, and
									// the dialog stays open.
									ex.printStackTrace();
								}
							}
						});

					}
				});
				return;
			}
			
			// Example: originalName "Bob" and input " Bob " trim to "Bob", which is equal, so the
			// dialog closes with no request sent.
			if ( originalName != null && originalName.equals(newAlias) ) {
				dismiss();
				return;
			}
			IMWrapper.getInstance().loginWithPassword(activity, model.getBuddyId(), newAlias,false, new TaskCallback.TaskCallbackStub(){
				@Override
				public void onTaskResult(final int code, String reason){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if ( code == 0) {
									model.saveAlias(activity, newAlias);
									Util.showLongToastRes(activity, R.string.action_succeed);
									if ( listener != null) {
										listener.onUpdate(0, null);
									}
									if ( activity instanceof ProfileOthersNewActivity) {
										((ProfileOthersNewActivity)activity).onReload();
									}
									dismiss();
								} else {
									// Any non-zero code shows a retry-later toast and keeps the
									// dialog open, so the user can try again.
									Util.showLongToastRes(activity, R.string.error_try_later);
								}	
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});

				}
			});
			break;
		case android.R.id.button2:
			dismiss();
			break;
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		setupViews();
	}

	/**
	 * Static accessors that let other code in the ui package read this dialog's private fields.
	 */
	static Buddy getModel(AliasDialog f) {
		return f.model;
	}
	static Activity getActivity(AliasDialog f) {
		return f.activity;
	}
	static UpdateListener getListener(AliasDialog f) {
		return f.listener;
	}
}
