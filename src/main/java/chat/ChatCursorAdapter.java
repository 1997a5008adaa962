/*
 * Binds chat message rows from a Cursor to RecyclerView item views. Columns are read by index: 0
 * is the row id, 1 the raw message text, 2 a status short, 3 a timestamp and 4 an optional
 * translation, and a status above 2 marks a message from me. getItemViewType turns the text and
 * direction into a layout code that onCreateViewHolder inflates. bindView then parses the text's
 * message type through MessageParser to fill that holder, marking pending rows through
 * ChatDataHelper as it goes. swapCursor replaces the cursor and auto-scrolls before notifying, an
 * inner observer toggles the activity's empty view, and taps and long-presses route to handleClick
 * and showMenu.
 */
package chat;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.MessageParser;
import app.chat.OptionStore;
import app.chat.ServerUrls;

import adapters.AdapterDataObserver;
import app.chatlist.ItemHolder;
import app.chatlist.PictureViewHolder;
import callback.UpdateListener;

import app.request.AvatarLoader;

import app.theme.ThemeHelper;

import app.util.DrawableCache;
import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.Util;

import chat.model.Buddy;
import chat.model.GiftItem;
import chat.model.PromptItem;

import com.velbetro.sayhi.ChatActivity;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.TaskCallback;
import com.velbetro.sayhi.profile.ImageViewActivity2;

import common.customview.BubbleImageView;
import common.customview.ButtonAlertBuilder;
import common.customview.ItemViewHolder;

import live.hala.R;
import live.hala.Tracking;

public class ChatCursorAdapter extends RecyclerView.Adapter {

	/**
	 * Owning activity: used to inflate layouts, resolve strings, reach the content resolver, run
	 * work on the UI thread and show dialog 1189.
	 */
	protected final Activity activity;
	/**
	 * Current data source, replaced only through swapCursor. getItemCount drops it to null once it
	 * is closed.
	 */
	protected Cursor cursor;

	private final RecyclerView recyclerView;

	private final LayoutInflater inflater;
	/**
	 * Decoded images for picture rows (message type 3), keyed by MessageParser.buildCachePath.
	 * clearEmojiCache recycles every entry at once.
	 */
	protected final DrawableCache emojiCache;

	/**
	 * Row that dialog 1189 concerns. It is set before each showDialog(1189) call so the host can
	 * read it back through getSelectedPosition.
	 */
	private int selectedPosition;

	/**
	 * Conversation partner, used as the fallback id for friend-request rows and by prompt actions.
	 * Only the public constructor sets it.
	 */
	private Buddy friend;
	/**
	 * Key passed to every ChatDataHelper.markPending call. It is the partner's hashCode, or 0 when
	 * the protected constructor is used.
	 */
	private int friendKey;
	/**
	 * Listener that swapCursor moves from the old cursor to the new one. It is null when the
	 * protected constructor disables it.
	 */
	private final DataSetObserver dataObserver;
	protected String myDisplayName;
	/**
	 * 80 dp converted to pixels. It is the fixed width and height of the square text bubbles for
	 * view types 0 and 2.
	 */
	protected final int maxWidth;

	/**
	 * Constructor for subclasses that have no single partner: friend stays null and friendKey
	 * stays 0. enableCloseCursor decides whether swapped cursors get an AdapterDataObserver.
	 */
	protected ChatCursorAdapter(Activity activity, RecyclerView recyclerView, boolean enableCloseCursor) {
		this.activity = activity;
		inflater = activity.getLayoutInflater();
		emojiCache = new DrawableCache(activity);
		myDisplayName = OptionStore.getDisplayName(activity);
		// Stable ids come from cursor column 0 through getItemId, so RecyclerView can keep views
		// matched to rows across swapCursor calls.
		setHasStableIds(true);
        if (enableCloseCursor) {
            dataObserver = new AdapterDataObserver(this);
        } else dataObserver = null;
		// Only onChanged is overridden in EmptyViewObserver, so the empty view reacts to
		// notifyDataSetChanged calls and not to single-item notifications.
		registerAdapterDataObserver(new EmptyViewObserver(recyclerView));
		maxWidth = Util.dpToPx(activity, 80);
		this.recyclerView = recyclerView;
	}


	/**
	 * Chooses one of four bubble layouts from direction (isMe) and whether the row shows a
	 * picture. Inflating with attachToRoot false leaves attachment to RecyclerView.
	 */
	private View inflateBubble(boolean isMe, ViewGroup parent, boolean withPic) {
		final int layId;
        if (withPic) {
            if (isMe) {
                layId = R.layout.sub_chat_view_pic_me;
            } else layId = R.layout.sub_chat_view_pic_others;
        }else if (isMe) layId = R.layout.sub_chat_view_me;
        else layId = R.layout.sub_chat_view_others;
        return inflater.inflate(layId, parent, false);
	}

    /**
     * This must run after the new cursor is stored but before notifyDataSetChanged, so it can
     * compare old and new counts. It acts only when rows were added. A new outgoing last row
     * always scrolls. An incoming one scrolls only when the layout manager's findLastVisibleItemPosition() equals the old
     * last index. The scroll is posted so it runs after the change is laid out.
     */
    private void autoScroll(Cursor oldCursor, Cursor newCursor) {
        if (recyclerView == null) {
            return;
        }
        if (oldCursor != null && newCursor != null &&  oldCursor.getCount() < newCursor.getCount()) {
            newCursor.moveToLast();
            final boolean isMyShowTime = newCursor.getShort(2) > 2;
            final int lastPosition = newCursor.getCount() - 1;
            if (isMyShowTime) {
                recyclerView.post(() -> scrollToNewest(lastPosition));
            } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager
                    && ((LinearLayoutManager) recyclerView
					.getLayoutManager()).findLastVisibleItemPosition() == oldCursor.getCount() - 1) {
                recyclerView.post(() -> scrollToCurrent(lastPosition));
            }
        }
    }

	private void scrollToNewest(int pos) {
        recyclerView.scrollToPosition(pos);
	}

	private void scrollToCurrent(int pos) {
        recyclerView.scrollToPosition(pos);
	}

	/**
	 * Any long-press opens the row menu for the holder's current adapter position and consumes the
	 * event by returning true.
	 */
	private boolean onItemLongClick(ItemViewHolder holder, View v) {
		showMenu(holder, holder.getBindingAdapterPosition());
		return true;
	}

	private void onItemClick(ItemViewHolder holder, View v) {
		handleClick(holder);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindView((ItemViewHolder) holder, position);
	}


	/**
	 * GIF rows have their own layouts, one per direction, for view types 21 and 22.
	 */
	protected View inflateGif(boolean isMe, final ViewGroup parent) {
		return inflater.inflate(isMe ? R.layout.sub_chat_view_gif_me : R.layout.sub_chat_view_gif_others, parent, false);
	}

	/**
	 * Asks whether to accept hiNo as a contact, naming them through the cached Buddy lookup. The
	 * dialog is not cancelable, so only its two buttons close it. The buttons are attached through
	 * the same builder after show(), and each handler dismisses the dialog itself.
	 */
	protected void showAddFriendDialog(final String hiNo) {
		final ButtonAlertBuilder builder = new ButtonAlertBuilder(activity, 1)
				.setIconRes(R.drawable.img_gender_filter_big)
				.setBannerRes(R.drawable.alert_dialog_banner_bkg, R.drawable.alert_dialog_banner_img);
		final Buddy buddy = IMWrapper.getInstance().getBuddyCached(activity.getContentResolver(), hiNo);

		final AlertDialog dialog = builder.setTitle(R.string.add_contact_title).setCancelable(false).setMessage(activity.getString(R.string.someone_add_me_as_friend_ask, buddy.resolveName(activity))).show();

		builder.setActionButtonRes(R.string.accept, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				((Tracking) activity.getApplicationContext()).uploadToGroup(activity, hiNo, new TaskCallback.TaskCallbackStub() {
					@Override
					public void onTaskResult(final int code, String response) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									if (code == 0) {
										Util.showLongToastRes(activity, R.string.add_contact_request_accepted);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}

				});

			}
		});
		builder.setCancelButton(R.string.ignore, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	public void clearEmojiCache() {
		emojiCache.recycleAll();
	}

	public Cursor getCursor() {
		return cursor;
	}

	/**
	 * Moves the shared cursor to position and returns its raw text. Callers must pass a position
	 * inside the current cursor.
	 */
	public String getText(int position) {
		cursor.moveToPosition(position);
		return cursor.getString(1);
	}

	/**
	 * Reads the timestamp of the newest row, which requires a non-empty cursor.
	 */
	public long getLastTime() {
		final Cursor cu = getCursor();
		cu.moveToLast();
		return cu.getLong(3);
	}

	/**
	 * Returns the raw status column, not the parsed message type that MessageParser.getMessageType
	 * derives from the text.
	 */
	public short getMessageType(int pos) {
		final Cursor cu = getCursor();
		cu.moveToPosition(pos);
		return cu.getShort(2);
	}

	public long getTime(int pos) {
		final Cursor cu = getCursor();
		cu.moveToPosition(pos);
		return cu.getLong(3);
	}

	/**
	 * Rebinds every row, e.g. after a row's status was changed in the provider.
	 */
	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * itemCount is the current number of rows; the newest row (itemCount - 1) is rebound.
	 */
	public void refreshLastItem(int itemCount) {
		if (itemCount > 0) {
			notifyItemChanged(itemCount - 1);
		}
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Treats both status 4 and status 5 as failed. bindView draws 5 with the sending icon and 4
	 * with the failed icon.
	 */
	public boolean isFailed(int position) {
		final Cursor cursor = this.cursor;
		cursor.moveToPosition(position);
		final short status = cursor.getShort(2);
		return status == 4 || status == 5;
	}

	/**
	 * Uses the same status > 2 rule as bindView and getItemViewType to mean "sent by me".
	 */
	public boolean isSent(int position) {
		final Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		return cursor.getShort(2) > 2;
	}

	/**
	 * Unlike isFailed, this counts only status 4, and it reads the row stored by
	 * setSelectedPosition.
	 */
	public boolean isSelectedFailed() {
		final Cursor cu = getCursor();
		cu.moveToPosition(selectedPosition);
		return cu.getShort(2) == 4;
	}

	/**
	 * Reads every column it needs into locals first, because the time-header logic below moves the
	 * shared cursor to the previous row. After that move, cursor reads no longer refer to this
	 * position.
	 */
	public void bindView(ItemViewHolder vh, int position) {

		final Cursor cursor = this.cursor;
		cursor.moveToPosition(position);
		final String str = cursor.getString(1);
		final int msgType = MessageParser.getMessageType(str);
		final short status = cursor.getShort(2);
		final boolean isSentMsg = status > 2;
		final long timeStamp = cursor.getLong(3);
		String translation = cursor.getString(4);
		
		// The outer switch picks the holder shape: 13 binds a PromptItem layout, 24 a call label,
		// and everything else a BuddyViewHolder chosen by the inner switch.
		switch (msgType) {
		case 13: {
			try {
				final ItemHolder holder = (ItemHolder) vh.tag;
				holder.tag = position;
                // A time header appears on the first row, or when this row is more than 480000 ms
                // after the previous one. For example, a row at 10:09:00 after one at 10:00:00 has
                // a gap of 540000 and shows its time, while a row at 10:05:00 has a gap of 300000
                // and hides it.
                if (!cursor.moveToPrevious()) {
                    holder.timeView.setText(Util.formatSameDayTime(timeStamp, System.currentTimeMillis()));
                    holder.timeView.setVisibility(View.VISIBLE);
                }else if (timeStamp - cursor.getLong(3) > 480000) {
                    holder.timeView.setText(Util.formatSameDayTime(timeStamp, System.currentTimeMillis()));
                    holder.timeView.setVisibility(View.VISIBLE);
                } else {
                    holder.timeView.setVisibility(View.GONE);
                }


                final PromptItem promptItem = PromptItem.obtainFromRawText(str);
				promptItem.bindView(activity, holder, timeStamp, status);
				// Prompt rows mark pending rows as sent when status is 0, while the other message
				// types mark them as seen when status is below 2.
				if (status == 0) {
					ChatDataHelper.markPendingAsSent(activity.getContentResolver(), friendKey);
				}
			} catch (Exception e) {
				LogUtil.logErrorWithException("ChatcursoAdper", "ERROR in getView for PromptView!!", e);
			}
		}
		break;
		case 24: {
			try {
				final ChatDataHelper.BuddyViewHolder holder = (ChatDataHelper.BuddyViewHolder) vh.tag;

                if (!cursor.moveToPrevious()) {
                    holder.titleView.setText(Util.formatSameDayTime(timeStamp, System.currentTimeMillis()));
                    holder.titleView.setVisibility(View.VISIBLE);
                }else {
                    if (timeStamp - cursor.getLong(3) > 480000) {
                        holder.titleView.setText(Util.formatSameDayTime(timeStamp, System.currentTimeMillis()));
                        holder.titleView.setVisibility(View.VISIBLE);
                    } else {
                        holder.titleView.setVisibility(View.GONE);
                    }
                }
				// The final argument true is passed for every call row bound here.
				MessageParser.bindCallLabel(activity, holder.subtitleView, str, true);

				// Status below 2 is treated as not yet seen. Binding such a row marks this
				// conversation's pending rows seen.
				if (status < 2) {
					ChatDataHelper.markPendingAsSeen(activity.getContentResolver(), friendKey);
				}
			} catch (Exception e) {
				LogUtil.logException("ChatcursoAdper", e);
			}
		}
		break;
		default: {
			final ChatDataHelper.BuddyViewHolder holder = (ChatDataHelper.BuddyViewHolder) vh.tag;
			
			// Some holders have no badge view: incoming text, picture and white-text rows never
			// set one. The null check below skips the status icon for them.
			final ImageView verifiedView = holder.badgeView;
			if (cursor.moveToPrevious()) {
                if (timeStamp - cursor.getLong(3) > 480000) {
                    holder.titleView.setText(Util.formatSameDayTime(timeStamp, System.currentTimeMillis()));
                    holder.titleView.setVisibility(View.VISIBLE);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
            } else {
                holder.titleView.setText(Util.formatSameDayTime(timeStamp, System.currentTimeMillis()));
                holder.titleView.setVisibility(View.VISIBLE);
            }
			// Only outgoing rows show a status icon: 5 shows sending, 4 shows failed, and every
			// other status above 2 shows sent.
			if (isSentMsg && verifiedView != null) {
				if (status == 5) {
					verifiedView.setImageResource(R.drawable.msg_stat_sending);
				} else if (status == 4) {
					verifiedView.setImageResource(R.drawable.msg_stat_failed);
				}else verifiedView.setImageResource(R.drawable.msg_stat_sent);
			}
			final TextView tv = holder.subtitleView;
			switch (msgType) {
			case 0: { // text
				// Both the message and its translation are HTML-escaped before they are placed
				// into the template, so markup typed into a message shows as literal text once
				// Html.fromHtml styles the template.
				if (translation != null && translation.length() > 0) {
					Spanned spanned = Html.fromHtml(activity.getString(isSentMsg ? R.string.translate_template_me : R.string.translate_template_others, Html.escapeHtml(str), Html.escapeHtml(translation)));
					tv.setText(Util.processText(activity, spanned));
				} else {
					tv.setText(Util.processText(activity, str));
				}
				if (status < 2) {
					ChatDataHelper.markPendingAsSeen(activity.getContentResolver(), friendKey);
				}
				// Passes null for all four compound drawables, so a recycled text view shows none.
				Util.setCompoundDrawablesSimple(tv, null, null,null,null);
			}
			break;

			case 1: { // gift
				final String giftPath = MessageParser.parseGiftName(str);
				// updateListener is passed along so that a type-0 update rebinds the whole list,
				// on the UI thread, once the gift image is available.
				GiftItem.showImage(activity, tv, holder.thumbView, isSentMsg, giftPath, updateListener);
				tv.setText(MessageParser.parseAfterTilde(str));
				if (status < 2) {
					ChatDataHelper.markPendingAsSeen(activity.getContentResolver(), friendKey);
				}
			}
			break;

			case 25: { // friend request
				// An empty or null id after stripping falls back to the conversation partner's id.
				String fid = MessageParser.stripProtocolPrefix(str);
				if (fid == null || fid.length() == 0) {
					fid = friend.getBuddyId();
				}
				tv.setText(activity.getString(R.string.someone_add_me_as_friend,
						IMWrapper.getInstance().getBuddyCached(activity.getContentResolver(), fid).resolveName(activity)));

				// The add-friend dialog is raised during binding, but only while the row's status
				// is below 2.
				if (status < 2) {
					ChatDataHelper.markPendingAsSeen(activity.getContentResolver(), friendKey);
					showAddFriendDialog(fid);
				}
				Util.setCompoundDrawablesSimple(tv, null, null,null,null);

			}
			break;

			case 26: { // friends with each other
				tv.setText(activity.getString(R.string.friend_each_other));
				if (status < 2) {
					ChatDataHelper.markPendingAsSeen(activity.getContentResolver(), friendKey);
				}
				Util.setCompoundDrawablesSimple(tv, null, null,null,null);

			}
			break;
			
			case 27: { // phone contact joined
				// args[0] is looked up as a buddy for the name, and args[1] and args[2] fill the
				// detail line. When no buddy is found, the name is an empty string.
				final String args[] = MessageParser.parseGiftParts(str);
				Buddy buddy = IMWrapper.getBuddyByHiNo(activity, args[0]);
				StringBuilder sb = new StringBuilder();
				sb.append(activity.getString(R.string.phone_contacts_joined, buddy != null ? buddy.getBestName(activity) : ""));
				sb.append("\n").append(activity.getString(R.string.new_user_in_phonebook_joined_detail, args[1], args[2]));
				tv.setText(sb.toString());
				if (status < 2) {
					ChatDataHelper.markPendingAsSeen(activity.getContentResolver(), friendKey);
				}
				Util.setCompoundDrawablesSimple(tv, null, null,null,null);

			}
			break;
			
			case 28: {
			    // Only the avatar is loaded for this type, from the id left after stripping the
			    // protocol prefix. The text view is left as it was.
			    final String fid = MessageParser.stripProtocolPrefix(str);
                AvatarLoader.loadAvatar(activity, fid, holder.iconView);
                if (status < 2) {
                    ChatDataHelper.markPendingAsSeen(activity.getContentResolver(), friendKey);
                }

            }
			break;
			
			case 6: // system text
				tv.setText(MessageParser.parseSystemMsg(str));
				if (status < 2) {
					ChatDataHelper.markPendingAsSeen(activity.getContentResolver(), friendKey);
				}
				Util.setCompoundDrawablesSimple(tv, null, null,null,null);

				break;
			
			case 11: // update required
				tv.setText(activity.getText(R.string.please_update_to_see));
				if (status < 2) {
					ChatDataHelper.markPendingAsSeen(activity.getContentResolver(), friendKey);
				}
				Util.setCompoundDrawablesSimple(tv, null, null,null,null);

				break;
			
			case 12: // animation show
				tv.setText("");
				if (status < 2) {
					ChatDataHelper.markPendingAsSeen(activity.getContentResolver(), friendKey);
					// The animation opens automatically only for the two newest rows. With count
					// 10, positions 8 and 9 pass the check (position > 7 and position < 10).
					final int count = cursor.getCount();

					if (position < count && position > count - 3) {
						ChatDataHelper.openAnimShow(activity, str);
					}
				}
				// The stamp background is loaded whether or not the row is pending.
				ChatDataHelper.loadStampBackground(activity, tv, str);
				break;
			case 3: { // image
				holder.iconView.setImageDrawable(emojiCache.loadDrawable(MessageParser.buildCachePath(str)));
				if (status < 2) {
					ChatDataHelper.markPendingAsSeen(activity.getContentResolver(), friendKey);
				}

			}
			break;

			default:
				break;
			}
		}
			break;
		}


	}

	/**
	 * Callback given to GiftItem.showImage. An update of type 0 rebinds all rows on the UI thread,
	 * and any exception from that rebind is dropped.
	 */
	private UpdateListener updateListener = new UpdateListener() {
		@Override
		public void onUpdate(int type, Object obtained) {
			if (type == 0) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							notifyDataSetChanged();
						} catch (Exception e) {
						}

					}

				});

			}
		}
	};

	@Override
	public ItemViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

		final ItemViewHolder itemViewHolder;
		View v;
		switch (viewType) {
		case 0:
		case 1:
		case 5:
		case 7:
		case 9:
		case 21: // from me
		{
			final ChatDataHelper.BuddyViewHolder holder = new ChatDataHelper.BuddyViewHolder();
			// Type 9 is a picture bubble whose arrow points to the end side. Type 21 is a GIF
			// whose image is clipped to its outline. All other types in this group are text
			// bubbles.
			if (viewType == 9) {
				v = inflateBubble(true, parent, true);
				holder.iconView = v.findViewById(android.R.id.text1);
				((BubbleImageView) holder.iconView).setArrowPosition(BubbleImageView.ArrowPosition.END);
				holder.badgeView = v.findViewById(android.R.id.text2);
				holder.titleView = v.findViewById(android.R.id.icon2);
			} else if (viewType == 21) {
				v = inflateGif(true, parent);
				holder.iconView = v.findViewById(android.R.id.text1);
				holder.iconView.setClipToOutline(true);
				holder.badgeView = v.findViewById(android.R.id.text2);
				holder.titleView = v.findViewById(android.R.id.icon2);
			} else {
				v = inflateBubble(true, parent, false);
				final TextView tv = v.findViewById(android.R.id.text1);
				holder.subtitleView = tv;
				holder.badgeView = v.findViewById(android.R.id.text2);
				holder.titleView = v.findViewById(android.R.id.icon2);
				// Type 0 gets a fixed square of maxWidth and type 1 keeps its layout's auto-link
				// settings. Every other text type has auto-linking turned off.
				if (viewType == 0) {
					tv.setWidth(maxWidth);
					tv.setHeight(maxWidth);
				} else if (viewType != 1) {
					tv.setAutoLinkMask(0);
				}
				ThemeHelper.applyBubbleBackground(activity, holder, true);
			}
			itemViewHolder = new ItemViewHolder(v);
			itemViewHolder.tag = holder;
		}
		break;

		case 2:
		case 3:
		case 6:
		case 8:
		case 10:
		case 11:
		case 16:
		case 17:
		case 20:
		case 22: // from others
		{
			final ChatDataHelper.BuddyViewHolder holder = new ChatDataHelper.BuddyViewHolder();
			// Incoming picture and text bubbles never set badgeView, so no status icon is drawn
			// for them.
			if (viewType == 10) {
				v = inflateBubble(false, parent, true);
                holder.iconView = v.findViewById(android.R.id.text1);
                ((BubbleImageView) holder.iconView).setArrowPosition(BubbleImageView.ArrowPosition.START);
                holder.titleView = v.findViewById(android.R.id.icon2);
            } else if (viewType == 22) {
                v = inflateGif(false, parent);
                holder.iconView = v.findViewById(android.R.id.text1);
                holder.iconView.setClipToOutline(true);
                holder.badgeView = v.findViewById(android.R.id.text2);
                holder.titleView = v.findViewById(android.R.id.icon2);
            } else {
				v = inflateBubble(false, parent, false);
				final TextView tv = v.findViewById(android.R.id.text1);
				holder.subtitleView = tv;
				holder.titleView = v.findViewById(android.R.id.icon2);
				// Type 2 is the incoming fixed square of maxWidth, and type 3 keeps auto-linking.
				// Every other incoming text type has it turned off.
				if (viewType == 2) {
					tv.setWidth(maxWidth);
					tv.setHeight(maxWidth);
				} else if (viewType != 3) {
					tv.setAutoLinkMask(0);
				}
				ThemeHelper.applyBubbleBackground(activity, holder, false);
			}
			itemViewHolder = new ItemViewHolder(v);
			itemViewHolder.tag = holder;
		}
		break;

		case 4: // prompt item
		{
			v = activity.getLayoutInflater().inflate(R.layout.zsub_prompt_item, parent, false);
			final ViewGroup root = (ViewGroup) v;
			final ItemHolder holder = new ItemHolder();
			holder.timeView = v.findViewById(android.R.id.icon2);
			// This holder depends on the child order of the layout: time view, then a content
			// group with text, image, title, subtitle and bottom layout. bottomText is always the last child,
			// whatever the count.
			final ViewGroup content = (ViewGroup) root.getChildAt(1);
			holder.textView = (TextView) content.getChildAt(0);
			holder.imageView = (ImageView) content.getChildAt(1);
			holder.titleView = (TextView) content.getChildAt(2);
			holder.subtitleView = (TextView) content.getChildAt(3);
			holder.bottomLayout = content.getChildAt(4);
			holder.bottomText = (TextView) content.getChildAt(content.getChildCount() - 1);
			itemViewHolder = new ItemViewHolder(v);
			itemViewHolder.tag = holder;
		}
		break;

		case 12: // white text from me
		{
			final ChatDataHelper.BuddyViewHolder holder = new ChatDataHelper.BuddyViewHolder();
			v = inflateBubble(true, parent, false);
			final TextView tv = v.findViewById(android.R.id.text1);
			tv.setTextColor(Color.WHITE);
			holder.subtitleView = tv;
			holder.titleView = v.findViewById(android.R.id.icon2);
			itemViewHolder = new ItemViewHolder(v);
			itemViewHolder.tag = holder;
		}
		break;

		case 13: // eight pictures
		{
			// The picture grid is read by child index: the time view, then a content group holding
			// the title at index 0 and two rows of four images at indexes 2 and 3. Slots 0 to 3
			// come from the first row and 4 to 7 from the second.
			v = activity.getLayoutInflater().inflate(R.layout.sub_items_picture_8, parent, false);
			final PictureViewHolder holder = new PictureViewHolder();
			final ViewGroup root = (ViewGroup) v;
			holder.timeView = (TextView) root.getChildAt(0);
			final ViewGroup content = (ViewGroup) root.getChildAt(1);
			holder.titleView = (TextView) content.getChildAt(0);
			holder.imageViews = new ImageView[8];
			final ViewGroup firstRow = (ViewGroup) content.getChildAt(2);
			for (int i = 0; i < 4; i++) {
				holder.imageViews[i] = (ImageView) firstRow.getChildAt(i);
			}
			final ViewGroup secondRow = (ViewGroup) content.getChildAt(3);
			for (int i = 4; i < 8; i++) {
				holder.imageViews[i] = (ImageView) secondRow.getChildAt(i - 4);
			}
			itemViewHolder = new ItemViewHolder(v);
			itemViewHolder.tag = holder;
		}
		break;

		case 15: // white text from others
		{
			final ChatDataHelper.BuddyViewHolder holder = new ChatDataHelper.BuddyViewHolder();
			v = inflateBubble(false, parent, false);
			final TextView tv = v.findViewById(android.R.id.text1);
			tv.setTextColor(Color.WHITE);
			holder.subtitleView = tv;
			holder.titleView = v.findViewById(android.R.id.icon2);
			itemViewHolder = new ItemViewHolder(v);
			itemViewHolder.tag = holder;
		}
		break;

		case 18: // gift from me
		{
			final ChatDataHelper.BuddyViewHolder holder = new ChatDataHelper.BuddyViewHolder();
			v = inflater.inflate(R.layout.sub_chat_gift_me, parent, false);
			final TextView tv = v.findViewById(android.R.id.text1);
			tv.setAutoLinkMask(0);
			// Gift rows in both directions use the same fixed opaque dark-grey text and have
			// auto-linking turned off.
			tv.setTextColor(0xFF444444);
			holder.subtitleView = tv;
			holder.titleView = v.findViewById(android.R.id.icon2);
			holder.badgeView = v.findViewById(android.R.id.text2);
			holder.thumbView = v.findViewById(R.id.iv_gift);
			itemViewHolder = new ItemViewHolder(v);
			itemViewHolder.tag = holder;
		}
		break;

		case 19: // gift from others
			{
				final ChatDataHelper.BuddyViewHolder holder = new ChatDataHelper.BuddyViewHolder();
				v = inflater.inflate(R.layout.sub_chat_gift_others, parent, false);
				final TextView tv = v.findViewById(android.R.id.text1);
				tv.setAutoLinkMask(0);
				tv.setTextColor(0xFF444444);
				holder.subtitleView = tv;
				holder.titleView = v.findViewById(android.R.id.icon2);
				holder.thumbView = v.findViewById(R.id.iv_gift);
				itemViewHolder = new ItemViewHolder(v);
				itemViewHolder.tag = holder;

			}
			break;

		default:
			// Codes with no case here get no view and no click listeners.
			v = null;
			itemViewHolder = null;
			break;
		}

		if (v != null) {
			// The lambdas capture this holder, so a click or long-press later reads the holder's
			// position at the time of the event, not the position it had when created.
			v.setOnLongClickListener(v1 -> onItemLongClick(itemViewHolder, v1));
			v.setOnClickListener(v1-> onItemClick(itemViewHolder, v1));
		}
		// The sender's avatar (android.R.id.icon) of a bubble row; the group adapters bind it.
		if (itemViewHolder != null && itemViewHolder.tag instanceof ChatDataHelper.BuddyViewHolder) {
			((ChatDataHelper.BuddyViewHolder) itemViewHolder.tag).avatarView = v.findViewById(android.R.id.icon);
		}
		return itemViewHolder;
	}

	/**
	 * Looks the row up again by the holder's current position and skips holders that are no longer
	 * placed. It then acts on the message type parsed from the text, using the same type numbers
	 * as bindView.
	 */
	public void handleClick(ItemViewHolder holder) {
		final Activity act = activity;
		final int pos = holder.getPosition();
		if (pos == RecyclerView.NO_POSITION) return;
		final String str = getText(pos);
		LogUtil.logInfo("ChatcursoAdper", "click text:" + str);
		final int type = MessageParser.getMessageType(str);
		switch (type) {

		case 11:
			ChatDataHelper.openMarketPage(act);
			break;
		default:
			break;

		case 12:
			ChatDataHelper.openAnimShow(act, str);
			break;
		case 1: { // gift
			// A failed gift opens the same dialog 1189 as a long-press. Otherwise, inside
			// ChatActivity, the text between the fifth character and the first '~' is turned into
			// a small gift file name and put into the input box.
			if (isFailed(pos)) {
				setSelectedPosition(pos);
				act.showDialog(1189);
			} else if (act instanceof ChatActivity) {
				ChatActivity a = (ChatActivity) act;
				a.setInputText(MessageParser.parseGiftSmallFileName(str.substring(4, str.indexOf("~"))));
			}
		}
		break;

		case 3: {
			// Opens the full-size viewer with the file name appended to ServerUrls.ahaDirUrl, and
			// passes the row time and file name as extras. The result returns to the activity
			// under request code 1232.
			final Intent intent = new Intent(act, ImageViewActivity2.class);
			final String fileName = MessageParser.parsePicFileName(str);
			intent.setData(Uri.parse(ServerUrls.ahaDirUrl + fileName));
			intent.putExtra("live.aha.dt", getTime(pos));
			intent.putExtra("live.aha.dt3", fileName);
			activity.startActivityForResult(intent, 1232);
		}
		break;

		case 25: {
			String fid = MessageParser.stripProtocolPrefix(str);
			if (fid == null || fid.length() == 0) {
				fid = friend.getBuddyId();
			}
			// The add-friend dialog is offered on tap only when the id is not already a buddy.
			if (!ChatDataHelper.hasBuddy(activity, fid)) {
				showAddFriendDialog(fid);
			}

		}
		break;
		
		case 27: { // phone contact joined
			final String args[] = MessageParser.parseGiftParts(str);
			Buddy buddy = IMWrapper.getBuddyByHiNo(activity, args[0]);
			if (buddy != null) {
				// A joined phone contact who is not yet a buddy opens their profile with source
				// code 4. An existing buddy only gets a toast, and a failed lookup does nothing.
				if (!ChatDataHelper.hasBuddy(activity, args[0])) {
					NavTransitions.openProfileWithSource(activity, buddy, 4);
				} else {
					String txt = activity.getString(R.string.error_already_in_friend_list, buddy.getBestName(activity));
					Util.showLongToast(activity, txt);
				}
			}
			

		}
		break;
		case 6: { // system text
			// Only system texts ending with the crystal explanation string open this dialog. Its
			// cancel slot runs the redeem action and its action slot shares the app.
			if (str.endsWith(activity.getString(R.string.crystal_explain))) {
				ButtonAlertBuilder builder = new ButtonAlertBuilder(act, 1)
				.setIconRes(R.drawable.img_add_request_big)
				.setBannerRes(R.drawable.alert_dialog_banner_bkg, R.drawable.alert_dialog_banner_img);
				builder.setTitle(R.string.group_choose).setMessage(R.string.crystal_explain).setCancelable(true);
				builder.setCancelButton(R.string.redeem, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ChatDataHelper.openCrystalChat(activity);		
					}
				});
				builder.setActionButtonRes(R.string.share, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ChatDataHelper.shareApp(activity);						
					}
				});
				builder.show();
			}
		}
		break;
		case 13:
			final PromptItem promptItem = PromptItem.obtainFromRawText(str);
			// The prompt performs its own action and receives the partner id, the position and
			// this adapter.
			promptItem.performAction(act, friend.getBuddyId(), pos, this);
			break;

		}
	}

	public void showMenu(ItemViewHolder holder, int position) {
		setSelectedPosition(position);
		activity.showDialog(1189);
	}

	/**
	 * Only the image name is copied into friend, and only when the new one is non-null and differs
	 * from the current one.
	 */
	public void updateName(Buddy b) {
		final String imgName = b.getImageName();
		if (imgName != null && !imgName.equals(friend.getImageName())) {
			friend.setImageName(imgName);
		}
	}

	public void setSelectedPosition(int newPosition) {
		selectedPosition = newPosition;
	}

	/**
	 * Returns the previous cursor without closing it, so the caller decides whether to close it.
	 * Passing the current cursor again, or any exception, returns null. The steps run in order:
	 * store the new cursor, move the observer, auto-scroll while both counts can still be
	 * compared, and only then notify.
	 */
	public Cursor swapCursor(Cursor newCursor) {
		try {
			Cursor oldCursor = cursor;
			if (newCursor == oldCursor) {
				return null;
			}
			cursor = newCursor;
			if (dataObserver != null) {
				if (oldCursor != null) oldCursor.unregisterDataSetObserver(dataObserver);
				if (newCursor != null) newCursor.registerDataSetObserver(dataObserver);
			}
            autoScroll(oldCursor, newCursor);

            notifyDataSetChanged();
			return oldCursor;
		} catch (Exception e) {
			LogUtil.logException("ChatcursoAdper", e);
		}
		return null;
	}

	@Override
	public int getItemCount() {
		// A cursor closed elsewhere is dropped, so the list reports 0 rows instead of reading a
		// closed cursor.
		if ( cursor != null && cursor.isClosed()) {
			cursor = null;
		}
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public long getItemId(int position) {
		// Column 0 supplies the stable id. A missing cursor or an unreachable position yields 0.
		if ( cursor != null && cursor.moveToPosition(position)) {
			return cursor.getLong(0);
		}
		return 0L;
	}

	@Override
	public int getItemViewType(int position) {
		Cursor cu = getCursor();
		cu.moveToPosition(position);
		String rawText = cu.getString(1);
		boolean isMy = cu.getShort(2) > 2;
		return ChatDataHelper.getMessageTypeCode(rawText, isMy);
	}

	class EmptyViewObserver extends RecyclerView.AdapterDataObserver {
		/**
		 * The RecyclerView argument is not used. The empty view is looked up in the activity the
		 * first time it is needed.
		 */
		public EmptyViewObserver(RecyclerView recyclerView) {
		}
		private View emptyView;

		@Override
		public void onChanged() {
			int count = getItemCount();

			try {
				// The empty view appears only when a cursor is set and has no rows. While no
				// cursor is set, the view is left as it is.
				if (count == 0) {
					if (cursor != null) {
						if (emptyView == null) {
							emptyView = activity.findViewById(android.R.id.empty);
						}
						if (emptyView != null) {
							emptyView.setVisibility(View.VISIBLE);
						}
					}
				} else {
					// Hides the empty view with a fade-out animation once rows exist, and only if
					// it is not already gone.
					if ((emptyView != null) && (emptyView.getVisibility() != View.GONE)) {
						emptyView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));

						emptyView.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				LogUtil.logException("ChatcursoAdper",e);
			}
		}
	}

	/**
	 * Constructor for a one-to-one conversation: it always installs the cursor observer and
	 * derives friendKey from the partner's hashCode.
	 */
	public ChatCursorAdapter(Activity activity, Buddy friendO, RecyclerView recyclerView) {
		this.activity = activity;
		dataObserver = new AdapterDataObserver(this);
		friend = friendO;
		inflater = activity.getLayoutInflater();
		emojiCache = new DrawableCache(activity);
		friendKey = friendO.hashCode();
		myDisplayName = OptionStore.getDisplayName(activity);
		setHasStableIds(true);
		registerAdapterDataObserver(new EmptyViewObserver(recyclerView));
		maxWidth = Util.dpToPx(activity, 80);
		this.recyclerView = recyclerView;
	}
}
