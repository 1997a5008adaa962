/*
 * Shows a group's profile, with its name, ids, address, description and up to eight member
 * avatars. onCreate takes the Group from a parcelable extra, from the local store by a deep-link
 * id, or from a server fetch. _refreshUi then fills the views, and refreshGroup asks the server
 * for current data, merges it into the same Group object and redraws on code 0. The static bkgUrl
 * is shared across instances and holds the key of the last cover loaded, so the cover reloads only
 * when the group's subtitle changes. memberAvatarCallback redraws the avatar slots whenever an
 * avatar load reports success.
 */
package com.velbetro.sayhi.profile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import callback.GroupInfoCallback;
import callback.UpdateListener;
import app.chat.OptionStore;
import app.chat.ui.GroupMenuHelper;
import app.theme.ThemeHelper;
import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.Util;

import chat.model.Buddy;

import com.melrabex.chatroulette.structs.Group;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.SwipeActionBarActivity;

import java.util.List;

import live.hala.R;

/**
 * Activity showing a group's profile: member list, description and a button
 * to start the group chat.
 */
public class ProfileGroupActivity extends SwipeActionBarActivity implements View.OnClickListener {

	/** Key of the background last loaded into the cover image. */
	private static String bkgUrl = "";
	/**
	 * Singleton taken in onCreate and passed to each Buddy.loadAvatar call.
	 */
	private IMWrapper imWrapper;
	private ImageView bkg;
	private Button bt;
	/**
	 * The avatar loops cast its first eight children to ImageView, so the layout must supply at
	 * least eight image children.
	 */
	private ViewGroup m;
	private ImageView avatar;
	private TextView textView;
	private TextView member;
	/**
	 * Stays null until it is resolved in onCreate or in the fetch callback; refreshGroup updates
	 * this same object through mergeFrom rather than replacing it.
	 */
	private Group group;

	/**
	 * Read from "live.aha.dt2" with a default of 6; the value 15 makes the chat button only close
	 * the screen.
	 */
	private int flag;
	private int extra;
	/**
	 * Set in onCreateOptionsMenu; a _refreshUi call before then passes null to GroupMenuHelper.
	 */
	private Menu mMenu;

	private void _initUi() {
		String coverKey = bkgUrl;
		// The last argument tells the theme whether a cover key is already known, meaning bkgUrl
		// is non-null and non-empty.
		final View view = ThemeHelper.inflateAndApplyTheme(
				this,
				R.layout.profile_group_new,
				true,
				coverKey != null && coverKey.length() > 0);

		bkg = findViewById(R.id.iv_bkg);
		bt = view.findViewById(R.id.bt_chat_or_join);
		ThemeHelper.applyDimBackground(bt);
		bt.setOnClickListener(this);
		ChatDataHelper.slideView(this, bt, true);

		member = findViewById(R.id.tv_group_member);

		m = findViewById(R.id.layout_member_list);
		ThemeHelper.applySpinnerTint(m);
		m.setOnClickListener(this);

		avatar = findViewById(R.id.iv_avatar);
		avatar.setOnClickListener(this);

		textView = findViewById(R.id.tv_status);
		ThemeHelper.applyViewTint(textView);
		textView.setOnClickListener(this);

		String url = bkgUrl;
		// Whatever loadLocationMark returns becomes the new shared key. The group is still null
		// during onCreate, so no location is passed here.
		bkgUrl = ChatDataHelper.loadLocationMark(
				this,
				url,
				group == null ? null : group.getLocation(),
				bkg,
				true);

		// Raises the cover, then the toolbar, the status text and the avatar, so the later calls
		// end up on top.
		bkg.bringToFront();
		final Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.bringToFront();
		textView.bringToFront();
		avatar.bringToFront();
	}

	/**
	 * Resolves a group id from a deep-link {@link Intent}.  Returns {@code null}
	 * when no recognised group link is present or the id is not numeric.
	 */
	private String extractGroupIdFromIntent(Intent intent) {
	    // For a link with the group prefix such as ".../12345/", the trailing slash is stripped
	    // and "12345" is kept because it is all digits; a last segment like "abc" gives null.
	    // Errors in parsing are logged, and the method returns null.
	    if (intent == null) return null;
	    try {
	        Uri url = intent.getData();
	        if (url != null && url.toString().length() > 0) {
	            String data = url.toString();
	            if (data.startsWith("http://app.example/g")
	                    || data.startsWith("https://app.example/g")) {
	                if (data.endsWith("/")) data = data.substring(0, data.length() - 1);
	                final String groupId = data.substring(data.lastIndexOf("/") + 1);
	                LogUtil.logInfo("ProfileGroupAct", "groupid:" + groupId + " deepLink data:" + data);
	                if (Util.isDigitsOnly(groupId)) return groupId;
	            }
	        }
	    } catch (Exception e) {
	        LogUtil.logErrorWithException("ProfileGroupAct", "ERROR in _handleStatusIntent!!!", e);
	    }
	    return null;
	}

	private void _reloadGroupInfo() {
		// Needs a non-null group; the current object is kept when the store has no match.
		final Group g = IMWrapper.getInstance().findGroup(this, group.getGroupId());
		if (g != null) {
			group = g;
			_refreshUi();
		}
	}

	private void refreshGroup() {
		// The merge runs on the callback's thread, but the views are touched only inside
		// runOnUiThread. Code 0 redraws, 195 shows the server's message if there is one, and any
		// other code logs and shows a generic toast.
		IMWrapper.getInstance().createGroup(this, group, new GroupInfoCallback() {

			@Override
			public void onGroup(final int code, final Group g, final String errorMessage) {
				if (g != null) {
					group.mergeFrom(g);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							switch (code) {
								case 0 -> _refreshUi();
								case 195 -> {
									if (errorMessage != null && errorMessage.length() > 0) {
										Util.showLongToast(ProfileGroupActivity.this, errorMessage);
									}
								}
								default -> {
									LogUtil.logError("ProfileGroupAct", "ERROR code:" + code);
									Util.showShortToastRes(ProfileGroupActivity.this, R.string.error_try_later);
								}
							}
						} catch (final Exception e) {
							LogUtil.logErrorWithClass(getClass(), "ERROR in update", e);
						}
					}
				});
			}

			@Override
			public void onList(final int code, final List groups, final String errorMessage) {
				
			}
			
		}, true);
	}

	/**
	 * Assumes group is set. Any exception is logged and stops the remaining steps, so the screen
	 * can be left partly filled.
	 */
	public void _refreshUi() {
		try {
			final Group g = group;
			getSupportActionBar().setTitle(g.getName());
			getSupportActionBar().setSubtitle(g.getAddress());
			bt.setText(getString(R.string.group_start_chat));

			int colorAddr = g.getAddress().hashCode();
			// The tag stores the address's hashCode.
			avatar.setTag(Integer.valueOf(colorAddr));

			{// gid
				TextView tv = findViewById(R.id.tv_group_id);
				tv.setText(group.getGroupId());
			}

			{
				TextView tv = findViewById(R.id.tv_group_level);
				final var icon = group.getLevelIcon(this);
				Util.setCompoundDrawablesRelativeSafe(tv, icon, null, null, null);
			}

			{
				final TextView tv = findViewById(R.id.tv_group_address);
				Util.setCompoundDrawablesRelativeSafe(
						tv,
						null,
						null,
						ThemeHelper.getDrawableOrNull(this, R.drawable.arrow_right),
						null);
				tv.setText(group.getAddress());
				final var v = findViewById(R.id.layout_address);
				ThemeHelper.applyViewTint(v);
				v.setOnClickListener(this);
			}

			{
				TextView tv = findViewById(R.id.tv_creation_date);
				tv.setText(group.getTimeText());
			}

			{
				TextView tv = findViewById(R.id.tv_group_description);
				tv.setText(group.getDescription());
			}

			member.setText(getString(
					R.string.group_member_list,
					String.valueOf(group.getMemberTotal()),
					String.valueOf(group.getMaxMembers())));

			if (g.hasMembers()) {
				// 群名片
				textView.setText(group.getTitle(this));
				// 群成员头像 (传进来多少真实头像就显示多少，没有赋？null，-1)
				final List<String> groupAvatars = group.getImages();
				// Caps the slots at eight. For example, with three images, slots 0 to 2 load
				// avatars and the next loop clears slots 3 to 7, so avatars from an earlier draw
				// do not linger.
				int avatarCount = Math.min(8, groupAvatars.size());

				for (int n = 0; n < avatarCount; n++) {
					Buddy.loadAvatar(
							ProfileGroupActivity.this,
							imWrapper,
							(ImageView) m.getChildAt(n),
							groupAvatars.get(n),
							-1,
							memberAvatarCallback);
				}
				for (; avatarCount < 8; ++avatarCount) {
					ImageView iv = (ImageView) m.getChildAt(avatarCount);
					iv.setImageDrawable(null);
				}
			}

			GroupMenuHelper.applyMenu(this, mMenu, group, false);

			{
				// do location
				String url = group.getSubtitle();
				// A non-empty subtitle reloads the cover only when it differs from bkgUrl, so
				// redrawing the same group skips the load. An empty subtitle always reloads with
				// an empty key.
				if (url.length() > 0) {
					if (!url.equals(bkgUrl)) {
						bkgUrl = ChatDataHelper.loadLocationMark(
								this,
								url,
								group != null ? group.getLocation() : null,
								bkg,
								true);
					}
				} else {
					bkgUrl = ChatDataHelper.loadLocationMark(
							this,
							"",
							group != null ? group.getLocation() : null,
							bkg,
							true);
				}
			}
		} catch (final Exception e) {
			LogUtil.logErrorWithClass(getClass(), "ERROR in refreshView", e);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Both request codes reload the group from the local store on RESULT_OK; other codes are
		// ignored.
		switch (requestCode) {
			case 1236 -> {
				if (resultCode == Activity.RESULT_OK) {
					_reloadGroupInfo();
				}
			}
			case 1244 -> {
				if (resultCode == Activity.RESULT_OK) {
					_reloadGroupInfo();
				}
			}
		}
	}

	@Override
	public void onClick(final View v) {
		final var context = this;
		// During first launch every click returns to the main screen before the view id is
		// checked.
		if (OptionStore.isFirstLaunch(context)) {
			ChatDataHelper.returnToMain(context);
			return;
		}
		final int id = v.getId();
		// The avatar, status text and address row also use this listener, but only this id and the
		// chat button lead to an action.
		if (id == R.id.layout_member_list) {
			final var g = group;
			if (g != null) ChatDataHelper.openGroupMemberList(this, g);
		} else if (id == R.id.bt_chat_or_join) {
			// flag 15: the button only closes the profile
			if (flag == 15) {
				finish();
			}
			// otherwise open the group chat if the user is a member
			else {
				// The chat opens only if the current user's key is in the member list; otherwise
				// the click does nothing.
				if (group != null && group.getMembers().contains(IMWrapper.getUserKey())) {
					NavTransitions.openChatGroup(this, group);
					finish();
				}
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		imWrapper = IMWrapper.getInstance();

		final var intent = getIntent();
		flag = intent.getIntExtra("live.aha.dt2", 6);
		extra = intent.getIntExtra("live.aha.dt9", 0);

		_initUi();

		// A parcelable group in the extra skips the link lookup. Otherwise the id comes from the
		// deep link, and an invalid link shows a toast and closes the screen.
		if (!intent.hasExtra("live.aha.dt")) {
			// no group passed: resolve it from the deep link, locally or
			// from the server
			final var id = extractGroupIdFromIntent(intent);
			if (id == null || id.length() == 0) {
				Util.showLongToastRes(this, R.string.error_try_later);
				finish();
				return;
			}

			final var localGroup = IMWrapper.getInstance().findGroup(this, id);
			if (localGroup == null) {
				// A group not held locally is fetched. The return below skips the _refreshUi and
				// refreshGroup calls after this block, because group is still null until the
				// callback sets it.
				IMWrapper.getInstance().fetchGroupProfileById(this, id, true, new GroupInfoCallback() {
					@Override
					public void onList(int finalCode, List groups, String errorMessage) {
						
					}
					
					@Override
					public void onGroup(final int finalCode, final Group g, final String errorMessage) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String finalError = errorMessage;
								try {
									if (finalCode == 0) {
										group = g;
										_refreshUi();
										// A group fetched without members is followed by a full
										// refreshGroup.
										if (!g.hasMembers()) {
											refreshGroup();
										}
									} else {
										if (finalError != null && finalError.length() > 0) {
											// pass thru to user directly.
										} else {
											// A blank server message is replaced by the generic
											// retry text before it is shown.
											finalError = getString(R.string.error_try_later);
										}
										Util.showLongToast(ProfileGroupActivity.this, finalError);
									}
								} catch (final Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				});
				return;
			}
			group = localGroup;
		} else {
			group = (Group) intent.getParcelableExtra("live.aha.dt");
		}
		_refreshUi();

		refreshGroup();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.profile_group, menu);
		mMenu = menu;
		// The fetch may still be pending here; in that case the menu is set up later by _refreshUi
		// through mMenu.
		if(group != null) {
			GroupMenuHelper.applyMenu(this, menu, group, false);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final var context = this;
		if (OptionStore.isFirstLaunch(context)) {
			ChatDataHelper.returnToMain(context);
			return true;
		}
		// Menu items are handled through GroupMenuHelper first; only items it does not handle
		// reach super.
		if(GroupMenuHelper.handleMenuItem(this, item, group, false)) return true;
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


    /**
     * Passed to every Buddy.loadAvatar call, and it passes itself again when reloading. Each
     * status 0 therefore redraws all slots, up to eight, from the current group images, clearing
     * the rest; exceptions are dropped.
     */
    private UpdateListener memberAvatarCallback = new UpdateListener() {

        @Override
        public void onUpdate(final int status, final Object object) {
            if (status == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final List<String> updatedAvatars = ProfileGroupActivity.this.group.getImages();
                            // 这处逻辑可优化，只刷新最近更新的那个头像
                            int avatarLimit = Math.min(8, updatedAvatars.size());

                            for (int i = 0; i < avatarLimit; ++i) {
                                Buddy.loadAvatar(
                                        ProfileGroupActivity.this,
                                        imWrapper,
                                        (ImageView) m.getChildAt(i),
                                        updatedAvatars.get(i),
                                        -1,
                                        memberAvatarCallback);
                            }
                            for (; avatarLimit < 8; ++avatarLimit) {
                                ImageView iv = (ImageView) m.getChildAt(avatarLimit);
                                iv.setImageDrawable(null);
                            }
                        } catch (final Exception ignored) {
                        }
                    }
                });
            }
        }
    };

}
