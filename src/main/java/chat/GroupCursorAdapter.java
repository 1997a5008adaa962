/*
 * Binds group chat rows from a database cursor into RecyclerView item holders. bindView reads a
 * row's text from column 1, its time from column 3 and its sender from column 4, and compares the
 * time with the previous row to decide whether a time header shows. It then hands these to
 * bindContent, which resolves the sender Buddy and fills the holder by the message type that
 * MessageParser reports. The two listeners share one job: when an asynchronous buddy or image
 * fetch succeeds, they call notifyDataSetChanged on the UI thread, so rows rebind with the fetched
 * data. handleClick opens a profile for system messages that name a user.
 */
package chat;

import android.app.Activity;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.MessageParser;
import app.chat.ServerUrls;

import app.theme.ThemeHelper;

import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.Util;

import chat.model.Buddy;

import com.melrabex.chatroulette.structs.Group;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;

import common.customview.ItemViewHolder;

import callback.ActionListener;
import callback.UpdateListener;

import java.io.File;

import live.hala.R;

public class GroupCursorAdapter extends ChatCursorAdapter {

	protected final Group group;
	protected final IMWrapper appManager;
	/**
	 * Compared with a row's sender id to tell this user's own messages from received ones.
	 */
	protected String myUserKey;

	/**
	 * Lets subclasses choose hasLoader; the public constructor always passes true.
	 */
	protected GroupCursorAdapter(Activity activity,
								 Group group,
								 RecyclerView recyclerView,
								 boolean hasLoader) {

		super(activity,  recyclerView,hasLoader);
		this.group = group;
		this.appManager = IMWrapper.getInstance();
		this.myUserKey = IMWrapper.getUserKey();
	}

	public GroupCursorAdapter(Activity activity,
							  Group group,
							  RecyclerView recyclerView) {

		super(activity,  recyclerView, true);
		this.group = group;
		this.appManager = IMWrapper.getInstance();
		this.myUserKey = IMWrapper.getUserKey();
	}


	/**
	 * Passed to queueBuddyFetch in bindContent, so a row first drawn with a placeholder Buddy is
	 * rebound once the real one arrives. Failed fetches (nonzero error) are ignored, and
	 * exceptions from the refresh are swallowed.
	 */
	private final ActionListener buddyListener = new ActionListener() {
		@Override
		public void onResult(int error, Buddy buddy) {
			if (error != 0) {
				return;
			}
			// runOnUiThread runs the refresh on the main thread, as RecyclerView adapters require,
			// whichever thread delivers the callback.
			activity.runOnUiThread(()-> {
						try {
							notifyDataSetChanged();
						} catch (Exception e) {
							//
						}
					}
			);
		}
	};

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		this.bindView((ItemViewHolder) viewHolder, position);
	}
	@Override
	public boolean isSent(int position) {
		Cursor c = getCursor();
		// The cursor is shared and keeps its own position, so it must be moved before every read.
		c.moveToPosition(position);
		// Here sent means column 4 equals myUserKey. getItemViewType instead decides it from column 2.
		return c.getString(4).equals(myUserKey);
	}

	@Override
	public void bindView(final ItemViewHolder holder, final int position) {
		Cursor c = this.cursor;
		c.moveToPosition(position);
		final String text = c.getString(1);
		final long msgtime =  c.getLong(3);
		// sender of the current row, read before the cursor moves to the previous row
		final String buddyId = c.getString(4);

		// All current-row values are read before this move, because moveToPrevious changes the
		// cursor's row. A header shows when the gap exceeds 480000 ms: a previous time of
		// 1,000,000 and a current time of 1,500,000 give 500,000, so the header shows. The first
		// row has no previous row and always shows its time.
		if (c.moveToPrevious()) {
			final int t = MessageParser.getMessageType(text);
			bindContent(holder, position, text, t, buddyId, msgtime,
					(msgtime - c.getLong(3)) > 480000L);

		} else {
			final int t = MessageParser.getMessageType(text);
			bindContent(holder, position, text, t, buddyId, msgtime, true);
		}
	}


	@Override
	public void handleClick(final ItemViewHolder viewHolder) {
		final int pos = viewHolder.getPosition();
		// NO_POSITION means the holder is not bound to an adapter row, so there is no text to
		// read.
		if (pos == RecyclerView.NO_POSITION) {
			return;
		}
		final String text = getText(pos);
		final int t = MessageParser.getMessageType(text);
		switch (t) {
			// system message: REM, LFT or ADM followed by a user id
			case 6:
				String content = MessageParser.stripProtocolPrefix(text);

				String remId = null;
				if (content.startsWith("REM")) {
					// Each code is three characters long, so substring(3) keeps what follows it:
					// "REM12345" gives "12345".
					remId = content.substring(3);
				} else if (content.startsWith("LFT")) {
					remId = content.substring(3);
				} else if (content.startsWith("ADM")) {
					remId = content.substring(3);
				}

				if (remId != null) {
					IMWrapper.getInstance();
					// An id with no known Buddy opens nothing.
					Buddy remBuddy = IMWrapper.getBuddyByHiNo(activity, remId);
					if (remBuddy != null) {
						NavTransitions.openProfile(activity, remBuddy);
					}
				}

				break;

			// Type 2 consumes the click without the base handling; a picture (3) opens in the viewer.
			case 2:
				break;

			default:
				super.handleClick(viewHolder);
		}
	}


	/**
	 * Overridden with an empty body, so no menu shows for these rows.
	 */
	@Override
	public void showMenu(final ItemViewHolder holder, final int position) {}


	protected void bindContent(final ItemViewHolder holder, final int position,
			final String text,
			final int textType,
			final String buddyid,
			final long itemTime,
			final boolean hasTime) {
		final boolean isSent = buddyid.equals(myUserKey);
		// When the sender is unknown, the id "10003" maps to Util.getMessageCenterChat. Any other
		// id gets a placeholder Buddy with an empty name, and a fetch is queued whose listener
		// rebinds the list when it succeeds.
		Buddy buddy = IMWrapper.getBuddyByHiNo(activity, buddyid);
		if (buddy == null) {
			if (buddyid.equals("10003")) {
				buddy = Util.getMessageCenterChat(activity);
			} else {
				LogUtil.logError("ChGrpHisCursorAdper", "ERROR here!! buddy shouldn't be null!!");
				LogUtil.logClassMessage(this.getClass(), "ERROR buddy is null!! fetch...");
				buddy = new Buddy(buddyid, "", 0);
				appManager.queueBuddyFetch(activity, buddyid, buddyListener);
			}
		}
		// holder.tag must hold a ChatDataHelper.BuddyViewHolder, or the cast throws
		// ClassCastException.
		final ChatDataHelper.BuddyViewHolder tag =
				(ChatDataHelper.BuddyViewHolder) holder.tag;

		if (hasTime) {
			tag.titleView
					.setText(Util.formatSameDayTime(itemTime, System.currentTimeMillis()));
			tag.titleView.setVisibility(View.VISIBLE);
		} else {
			tag.titleView.setVisibility(View.GONE);
		}
		//-----------------avatar here
		tag.avatarView.setTag(buddy);

		final TextView subTitle = tag.subtitleView;
		String fname;
		// Types with no case here change only the time header and the avatar tag.
		switch (textType) {
			// text
			case 0:

				// Message text is HTML-encoded before Html.fromHtml, so markup typed by a user
				// shows as literal text. Sent rows use myDisplayName as the name argument, and received
				// rows use the encoded display name.
				if (isSent) {
                    // Sent text rows neither load an avatar nor change whether it can be clicked.
                    subTitle.setText(Util.processText(activity, Html.fromHtml(
                            activity.getString(R.string.group_content,
                            	myDisplayName, TextUtils.htmlEncode(text)))));
                } else {
                    subTitle.setText(Util.processText(activity, Html
                            .fromHtml(activity.getString(R.string.group_content,
                            		TextUtils.htmlEncode(String.valueOf(buddy.getBestName(activity))),
                            		TextUtils.htmlEncode(text)))));
					// updateListener rebinds the list once the avatar image has been fetched.
					Buddy.loadAvatar(activity, appManager, tag.avatarView,
							buddy.getImageName(), buddy.getGender(), updateListener);
					tag.avatarView.setClickable(true);

				}
				//ensure no image shown
                Util.setCompoundDrawablesSimple(subTitle, null,
                        null, null, null);
				break;


			// picture
			case 3:
				fname = MessageParser.buildCachePath(text);
				// The full picture is drawn only when its cache file exists. Otherwise the small
				// version is fetched and a placeholder shows, and updateListener triggers a rebind
				// that checks the file again.
				if (new File(fname).exists()) {

					if (isSent) {
						tag.avatarView.setClickable(false);

					} else {

						Buddy.loadAvatar(activity, appManager, tag.avatarView,
								buddy.getImageName(), buddy.getGender(), updateListener);
						tag.avatarView.setClickable(true);
					}
					tag.iconView.setImageDrawable(emojiCache.loadDrawable(fname));
				} else {

					// The small file name comes from the picture name parsed out of the message
					// text, and the same name is used for the URL and the stored copy.
					final String small = MessageParser.buildSmallName(MessageParser.parsePicFileName(text));
					appManager.fetchImageAs(activity, ServerUrls.ahaDirUrl + small, small, updateListener);
					if (isSent) {
						tag.avatarView.setClickable(false);

					} else {
						Buddy.loadAvatar(activity, appManager, tag.avatarView,
								buddy.getImageName(), buddy.getGender(), updateListener);
						tag.avatarView.setClickable(true);
					}
					tag.iconView.setImageDrawable(ThemeHelper.getDrawableOrNull(activity, R.drawable.zimg_photo));

				}

				break;


			// content this version cannot show
			case 11:
				// Shows the please-update text with the sender's avatar, whoever sent the row.
				subTitle.setText(activity.getText(R.string.please_update_to_see));
				Buddy.loadAvatar(activity, appManager, tag.avatarView,
						buddy.getImageName(), buddy.getGender(), updateListener);
				tag.avatarView.setClickable(true);
				Util.setCompoundDrawablesSimple(subTitle, null,
						null, null, null);
				break;


			case 12:
				// The text is cleared so that only the stamp background shows, sized as a maxWidth
				// by maxWidth square.
				subTitle.setText("");
				if (isSent) {
					tag.avatarView.setClickable(false);
				} else {
					tag.avatarView.setClickable(true);
				}
				ChatDataHelper.loadStampBackground(activity, subTitle, text);
				tag.subtitleView.setWidth(maxWidth);
				tag.subtitleView.setHeight(maxWidth);
				break;

			// system message
			case 6:
				// System rows always use the group account icon in place of a sender avatar. REM
				// and LFT texts are formatted with the id that follows the code; ADM and any other
				// text is shown as parsed.
				tag.avatarView.setImageDrawable(ThemeHelper.getResourceDrawable(activity, R.drawable.zs_account_group2));
				String messageText = MessageParser.parseSystemMsg(text).toString();


				if (messageText.startsWith("REM")) {
					String userId = messageText.substring(3);
					subTitle.setText(activity.getString(R.string.group_user_removed,
							userId));
				} else if (messageText.startsWith("LFT")) {
					String userId = messageText.substring(3);
					subTitle.setText(activity.getString(R.string.group_user_quitted,
							userId));
				} else {
					subTitle.setText(messageText);
				}


				break;


		}
	}

	/**
	 * Used for avatar and picture fetches; on success it refreshes the list on the UI thread and
	 * ignores exceptions, as buddyListener does.
	 */
	private final UpdateListener updateListener = (error, data)-> {
		if (error != 0) {
			return;
		}
		activity.runOnUiThread(() -> {try {
			notifyDataSetChanged();
		}catch(Exception ignored){}});
	};


	@Override
	public int getItemViewType(int position) {
		Cursor c = getCursor();
		c.moveToPosition(position);
		// A column 2 value of 3 or more counts as sent, so a value of 3 gives true and a value of
		// 2 gives false.
		return ChatDataHelper.getMessageTypeCode(c.getString(1), c.getShort(2)>2);
	}
}
