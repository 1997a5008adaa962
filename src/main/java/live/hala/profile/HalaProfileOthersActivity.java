/*
 * Extends a profile screen for another user. It adds a status line parsed from the hobby field, a
 * subtitle showing the display name, and start-chat behaviour chosen by the inherited
 * relationState. Depending on that state, the start-chat button submits a request through
 * ContactSync, opens a chat, syncs the account or closes the screen. Several branches report back
 * to the caller through setResult, with the buddy id under "live.aha.dt". userInfo, toolbar,
 * likesView, startChatButton, relationState and userId come from the superclass.
 */
package live.hala.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import callback.UpdateListener;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.profile.ProfileOthersNewActivity;

import live.hala.R;

import app.match.ContactSync;

import chat.model.Buddy;
import chat.model.UserProfile;

import app.util.HalaUtils;
import app.util.NavTransitions;
import app.util.Util;

public class HalaProfileOthersActivity extends ProfileOthersNewActivity {

	private TextView statusView;

	/**
	 * The subtitle appears only when the display name differs from the best name; otherwise it is
	 * hidden. Assumes userInfo and its display name are non-null.
	 */
	private void updateSubtitle() {
		final Buddy b = this.userInfo;
		final TextView sub = (TextView)toolbar.findViewById(R.id.tv_sub_title);
		if (!b.getDisplayName().equals(b.getBestName(this))) {
			sub.setText(b.getDisplayName());
			sub.setVisibility(View.VISIBLE);
		} else {
			sub.setVisibility(View.GONE);
		}
	}

	@Override
	protected void applyProfile(final UserProfile p) {
		super.applyProfile(p);
		// A null hobby is parsed as an empty string.
		String hobbyStatus = p.hobby, likes;
		if (hobbyStatus == null) {
			hobbyStatus = "";
		}
		likes = p.getSignature();
		// The "ID:" label is set only for a non-empty signature; otherwise likesView keeps what
		// the superclass set.
		if (likes != null && likes.length() > 0) {
			likesView.setText("ID:" + likes);
		}
		// parseStatus gives the text as first and a drawable resource id as second, and the
		// drawable is shown at the end of the text.
		final androidx.core.util.Pair pair = HalaUtils.parseStatus(this, hobbyStatus);

		statusView.setText((CharSequence) pair.first);
		statusView.setCompoundDrawablesWithIntrinsicBounds(0,0, ((Integer) pair.second).intValue(),0);
	}

	@Override
	public void onReload() {
		reloadProfile();
		updateSubtitle();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only request 102 with RESULT_OK acts, and no result is forwarded to the superclass.
		if (requestCode == 102 && resultCode == RESULT_OK) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_start_chat) {
            final int rs = this.relationState;
			if (rs == 88) {
				final HalaProfileOthersActivity that = this;
				// Submits the buddy id with 3 and no extra data. Codes 0 and 121 both return
				// result 653 with the buddy id and close the screen, 19235 and 103 show network
				// messages, and any other code is shown raw.
				ContactSync.getInstance().submit(
						this,
						this.userInfo.getBuddyId(),
						3,
						null,
						new UpdateListener() {
							@Override
							public void onUpdate(int code, Object aux) {
								if (code == 0) {
									Util.showLongToast((Activity)that,
                                            HalaProfileOthersActivity.this.getString(R.string.add_contact_request_accepted));
	                            	final Intent data = new Intent();
	    							data.putExtra("live.aha.dt", HalaProfileOthersActivity.this.userInfo.getBuddyId());
	    							setResult(653, data);
	    							finish();
	    						} else if (code == 121) {
	    							Util.showLongToast((Activity)that, HalaProfileOthersActivity.this.getString(R.string.error_already_in_list_new));
	                            	final Intent data = new Intent();
	    							data.putExtra("live.aha.dt", HalaProfileOthersActivity.this.userInfo.getBuddyId());
	    							setResult(653, data);
	    							finish();
	    						} else if (code == 19235) {
	    							Util.showLongToast((Activity)that, HalaProfileOthersActivity.this.getString(R.string.error_network_not_available));
	    						} else if (code == 103) {
	    							Util.showLongToast((Activity)that, HalaProfileOthersActivity.this.getString(R.string.error_not_connected));
	    						} else {
	    							Util.showLongToast((Activity)that, "ERROR:" + code);
	    						}
							}
						});
			} else if (rs == 4) {
                // A buddy not yet known locally starts a chat; a known one opens its tracked
                // profile and closes this screen.
                if (!ChatDataHelper.hasBuddy(this, this.userInfo.getBuddyId())) {
                    startChat();
                } else {
                    NavTransitions.openTrackedProfile(this, userInfo);
                    finish();
                }
            } else if (rs == 5) {
				final UpdateListener ul = new UpdateListener() {
					@Override
					public void onUpdate(int code, Object aux) {

	            		// Runs on the UI thread for any code. It slides the chat layout, relabels
	            		// the button and resets relationState to 0, so the next click takes the
	            		// final else branch, then sets result 1 with userId.
	            		runOnUiThread(new Runnable() {
	            			@Override
							public void run() {
				            	try {
				                    Button bt = (Button)findViewById(R.id.bt_start_chat);
				            		ChatDataHelper.slideView(HalaProfileOthersActivity.this, findViewById(R.id.layout_chat), true);
				                    bt.setText(R.string.start_new);
				                    relationState = 0;
				                    Intent data = new Intent();
									data.putExtra("live.aha.dt", userId);
									setResult(1, data);
				            	}catch (Exception e) {
				            		e.printStackTrace();
				            	}

	            			}
	            		});

					}
				};
				IMWrapper.getInstance().syncAccount(this, this.userInfo.getBuddyId(), false, ul);
			} else if (rs == 3 ||
					rs == 7) {
				NavTransitions.finishWithTransition(this);
			} else {
				NavTransitions.openTrackedProfile(this, userInfo);
			}
		} else {
			super.onClick(v);
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Orientation is locked to portrait on every version except API 26.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		try {
			// Without userInfo nothing below runs, so statusView stays unset.
			if (this.userInfo == null) {
				return;
			}

			final androidx.core.util.Pair pair = HalaUtils.parseStatus(this, this.userInfo.hobby);

			updateSubtitle();

			statusView = (TextView)findViewById(R.id.tv_status);
			statusView.setTextColor(0xFF444444); //Color.DKGRAY
			statusView.setTextSize(15.0f);
			statusView.setText((CharSequence) pair.first);
			statusView.setCompoundDrawablesWithIntrinsicBounds(0,0, ((Integer) pair.second).intValue(),0);

			// For relationState 88 the button reads accept, matching the ContactSync branch in
			// onClick.
			if (relationState == 88) {
				startChatButton.setText(R.string.accept);
			}

            final Buddy buddy = this.userInfo;
			final HalaProfileOthersActivity that = this;
			// The first load passes a listener. When it reports 0, the avatar is loaded again on
			// the UI thread with a null listener, so the reload does not trigger another one.
			Buddy.loadAvatar(
					that,
					IMWrapper.getInstance(),
					(ImageView)findViewById(R.id.iv_icon),
					buddy.getImageName(),
					0,
					new UpdateListener() {

						@Override
						public void onUpdate(final int code, Object aux) {
							if (code != 0) {
								return;
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										Buddy.loadAvatar(
												that,
												IMWrapper.getInstance(),
												(ImageView)findViewById(R.id.iv_icon),
												buddy.getImageName(),
												0,
												null);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}

					});

		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
