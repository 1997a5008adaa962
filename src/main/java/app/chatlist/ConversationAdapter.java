/*
 * Shows conversations from a Cursor in a RecyclerView, with a banner header at adapter position 0
 * and, optionally, one assistant row placed at an anchor slot among the cursor rows.
 * toCursorPosition maps each adapter position to a cursor row or to a marker for the header or
 * assistant row. Item ids, binding, clicks and the bulk actions all use that mapping. swapCursor
 * and setAnchor recompute anchorPosition through findPosition, and setAnchor has no effect until
 * setAssistantInfo has stored valid info. Selection is kept in the shared
 * Selectable.selectedPositions set, keyed by adapter position, and setMode switches between normal
 * (0) and selection mode while driving the host's edit mode and the floating button.
 */
package app.chatlist;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.RequestManagers;
import app.chat.OptionStore;
import app.chat.ServerUrls;
import app.chat.ui.ChatListBinder;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.IMWrapper;

import common.customview.BadgeDrawable;
import common.customview.DisabledDimDrawable;

import callback.ActionListener;
import adapters.AdapterDataObserver;
import adapter.ChildRowBinding;
import adapters.Selectable;
import callback.UpdateListener;

import app.theme.ThemeHelper;

import chat.model.Buddy;

import live.hala.HalaActivity;
import live.hala.PrizeActivity;
import live.hala.R;

import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.Util;

import app.match.MainScreenController;
import app.match.Navigator;

import notesdb.AimPadContract;

import java.util.ArrayList;
import java.util.HashSet;

public class ConversationAdapter extends RecyclerView.Adapter implements View.OnLongClickListener, Selectable {

	private final Activity activity;
	private final ContentResolver resolver;

	private final LayoutInflater inflater;
	private final DataSetObserver observer;
	protected Cursor cursor;
	/**
	 * 0 means normal browsing; onItemClick treats any other value as selection mode, while binding
	 * shows check marks only when it is 1.
	 */
	private int mode = 0;

	private final MainScreenController host;
	/**
	 * Set only by setAssistantInfo: index 0 is the display name, index 1 the avatar source handed
	 * to the image loader.
	 */
	private String[] assistantInfo = null;
	/**
	 * Index 1 is parsed as a long, compared against cursor column 2 to place the assistant row and
	 * formatted as its last-seen time.
	 */
	private String[] anchorKey = null;
	/**
	 * Cursor index before which the assistant row is inserted; -1 means no assistant row, 0 puts
	 * it right after the header.
	 */
	private int anchorPosition = -1;

	public ConversationAdapter(Activity act, MainScreenController caller) {
		activity = act;
		resolver = act.getContentResolver();
		inflater = act.getLayoutInflater();
		observer = new AdapterDataObserver(this);
		// Ids come from getItemId: 1 for the header, 2 for the assistant row, cursor column 0 for
		// other rows.
		setHasStableIds(true);
		host = caller;
	}

	/**
	 * Returns the index of the first row whose column 2 is smaller than aLong, or the row count if
	 * there is none, so the anchor goes after the last row. Example: column 2 values 900, 700, 500
	 * with aLong 800 give 1. It also moves the cursor.
	 */
	private int findPosition(Cursor cursor, long aLong) {
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (aLong > cursor.getLong(2)) {
				return cursor.getPosition();
			}
			cursor.moveToNext();
		}
		return cursor.getCount();
	}

	/**
	 * Converts an adapter position into a cursor position, taking the header row
	 * and the assistant row inserted at the anchor into account.
	 *
	 * @param position the position in adapter
	 * @return -1 if the position is the header,
	 * -2 if the position is the assistant row at the anchor,
	 * otherwise the cursor position
	 */
	private int toCursorPosition(int position) {
		if (position == 0) {
			return -1;
		}
		// Example with anchorPosition 2: position 1 gives 0, position 3 gives -2 (assistant),
		// position 4 gives 2.
		final int p = anchorPosition;
		if (p < 0) {
			return position - 1;
		}
		final int n = position - 1;
		if (n == p) {
			return -2;
		}
		return n > p ? (position - 2) : (n);
	}

	/**
	 * Get host can be used to set edit mode
	 */
	private MainScreenController resolveHost() {
		// Falls back to the activity's main page when no controller was passed in; the result can
		// still be null, so callers check it.
		MainScreenController h = host;
		if (h == null && activity instanceof HalaActivity) {
			h = ((HalaActivity) activity).getMainPage();
		}
		return h;
	}

	/**
	 * Banner click: opens the prize screen with a slide transition.
	 */
	private void onPrizeClick(View unusued) {
		activity.startActivity(new Intent(activity, PrizeActivity.class));
		NavTransitions.overrideSlideTransition(activity);
	}

	/**
	 * Asks the host to reload contacts after data changed; skipped when there is no host.
	 */
	private void updateHostState() {
		final MainScreenController host = resolveHost();
		if (host != null) {
			host.loadContactsAsync(true);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((ChildRowBinding) holder, position);
	}

	public Cursor getCursor() {
		return cursor;
	}

	/**
	 * Header and negative positions give null, and the assistant row gives a new Buddy built from
	 * assistantInfo. Other rows give the cached buddy whose uid is cursor column 0. This moves the
	 * cursor.
	 */
	public Object getItem(int position) {
		if (position < 0) {
			return null;
		}

		position = toCursorPosition(position);

		if (position == -1) {
			return null;
		} else if (position == -2) {
			return new Buddy("chatgpt", assistantInfo[0], 1);
		}
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		String uid = String.valueOf(cursor.getLong(0));
		return IMWrapper.getInstance().getBuddyCached(resolver, uid);
	}


	@Override
	public int getItemCount() {

		// A closed cursor is dropped here, so the count and later calls stop reading it.
		if (cursor != null && cursor.isClosed()) {
			cursor = null;
		}
		if (cursor == null) {
			// With no cursor, swapCursor(null) sets anchorPosition to 0 when an anchor exists,
			// giving header plus assistant row.
			return anchorPosition == 0 ? 2 : 1;
		}
		if (anchorPosition >= 0) {
			// Header, every cursor row and the assistant row.
			return 1 + cursor.getCount() + 1;
		}

		return 1 + cursor.getCount();
	}

	@Override
	public long getItemId(int position) {
		// Negative positions give -1, and 0 is returned when the cursor is missing or the row
		// cannot be reached.
		if (position < 0) {
			return -1;
		}
		int p = toCursorPosition(position);
		if (p == -1) {
			return 1;
		} else if (p == -2) {
			return 2;
		}
		if (cursor == null) {
			return 0;
		}
		if (cursor.moveToPosition(p)) {
			return cursor.getLong(0);
		} else {
			return 0;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Only position 0 gets type 1 (header); all other rows share the default type.
		if (position == 0) {
			return 1;
		}
		return super.getItemViewType(position);
	}

	public void bindItem(ChildRowBinding bind, int position) {

		// The header's views are set up once in onCreateViewHolder, so binding has nothing to do
		// for it.
		if (getItemViewType(position) == 1) {
			return;
		}
		if (position < 0) {
			return;
		}
		final int cursorPosition = toCursorPosition(position);

		// Assistant row: name, circular avatar, a badge of 1 when a new message is flagged, a
		// fixed preview text and no preview icon.
		if (cursorPosition == -2) {
			bind.nameView.setText(assistantInfo[0]);
			RequestManagers.with(activity).load(assistantInfo[1]).circleCrop().into(bind.avatar);

			bind.unreadView.setImageDrawable(OptionStore.hasNewVmMessage(activity) ? BadgeDrawable.create(activity, 1) : null);
			bind.previewView.setText(R.string.voice_mate_name);
			bind.previewView.setCompoundDrawables(null, null, null, null);
			// In selection mode the check mark follows selectedPositions and the time is blanked;
			// otherwise the time comes from anchorKey[1].
			if (mode == 1) {
				if (Selectable.selectedPositions.contains(position)) {
					bind.removeView.setVisibility(View.VISIBLE);
				} else {
					bind.removeView.setVisibility(View.GONE);
				}
				bind.lastSeenView.setText("");
			} else {
				bind.removeView.setVisibility(View.GONE);
				bind.lastSeenView.setText(Util.formatSameDayTime(Long.parseLong(anchorKey[1]), System.currentTimeMillis()).toString());
			}
			return;
		}
		final Cursor cursor = getCursor();
		cursor.moveToPosition(cursorPosition);
		String uid = String.valueOf(cursor.getLong(0));

		final IMWrapper wrapper = IMWrapper.getInstance();
		Buddy buddy = wrapper.getBuddyCached(resolver, uid);
		// With no cached buddy, a placeholder with an empty name is stored so the row can bind
		// now, and a fetch is queued; refreshListener redraws when it succeeds.
		if (null == buddy) {
			buddy = new Buddy(uid, "", 1);
			ServerStub.userCache.put(uid, buddy);
			wrapper.queueBuddyFetch(activity, uid, refreshListener);
		}

		ChatListBinder.bindChatRow(activity, buddy, bind, ChatListBinder.STATE_IDLE, mode, updateListener);

		// The check mark follows selectedPositions in mode 1; in other modes its visibility is
		// left as bindChatRow set it.
		if (mode == 1) {
			if (Selectable.selectedPositions.contains(position)) {
				bind.removeView.setVisibility(View.VISIBLE);
			} else {
				bind.removeView.setVisibility(View.GONE);
			}

		}

	}

	@Override
	public ChildRowBinding onCreateViewHolder(ViewGroup parent, int viewType) {
		// Header: the banner layout, a 70dp height reported to the host, a dimmable background, a
		// title with the device model and a click that opens the prize screen.
		if (viewType == 1) {
			final View v = inflater.inflate(R.layout.sub_child_header_with_banner, parent, false);

			if (resolveHost() != null) {
				resolveHost().postHeaderHeight(v, Util.dpToPx(activity, 70));
			}

			final TextView tv = v.findViewById(R.id.layout_banner);
			final Drawable bg = new DisabledDimDrawable(ThemeHelper.getResourceDrawable(activity, R.drawable.banner_prize));
			tv.setBackground(bg);
			tv.setText(activity.getString(R.string.win_title, ServerUrls.deviceModel));
			tv.setOnClickListener(this::onPrizeClick);

			return new ChildRowBinding(v);
		} else if (viewType == 2) {
			return null;
		}
		// Regular row: a holder from ChatListBinder, a check icon and a selected background, with
		// clicks sent to onItemClick and long clicks to this adapter, which reads the holder from
		// the view tag.
		final View vv = inflater.inflate(R.layout.sub_select_child, parent, false);
		final ChildRowBinding bind = ChatListBinder.createRowHolder(activity, (ViewGroup) vv, true);
		((ImageView) bind.removeView).setImageResource(R.drawable.img_checked);
		View rootLayout = vv;

		if (rootLayout != null) {
			rootLayout.setBackgroundResource(R.drawable.bkg_lv_selected);
			ThemeHelper.applyViewTint(rootLayout);
			rootLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(bind);
				}
			});
			rootLayout.setOnLongClickListener(this);
		}
		return bind;

	}

	public void onItemClick(ChildRowBinding holder) {

		// Position is negative while the holder is not bound to a current position; such clicks
		// are ignored.
		final int position = holder.getBindingAdapterPosition();
		if (position < 0) {
			return;
		}
		final Object item = getItem(position);
		if (item == null) {
			return;
		}

		// In selection mode a click toggles the adapter position in the shared set, and a full
		// refresh redraws the check marks.
		if (getMode() != 0) {//选择模式
			final HashSet<Integer> selected = Selectable.selectedPositions;
			if (selected.contains(position)) {
				selected.remove(position);
			} else {
				selected.add(position);
			}
			notifyDataSetChanged();
		} else {
			if (item instanceof Buddy) {
				Buddy buddy = (Buddy) item;
				// The fixed assistant id opens the assistant screen; any other buddy opens its
				// profile.
				if (TextUtils.equals(buddy.getBuddyId(), "chatgpt")) {
					Navigator.openVoiceMate(activity, true);
				} else {
					NavTransitions.openTrackedProfile(activity, buddy);
				}
			}
		}
	}


	/**
	 * Returns the previous cursor without closing it, or null when the same cursor is passed
	 * again. The observer is moved to the new cursor, and the anchor slot is recomputed only when
	 * both assistant info and anchor are set.
	 */
	public Cursor swapCursor(Cursor cursor) {
		if (cursor == this.cursor) {
			return null;
		}
		Cursor oldCursor = this.cursor;
		if (oldCursor != null && observer != null) {
			oldCursor.unregisterDataSetObserver(observer);
		}
		this.cursor = cursor;
		if (this.cursor != null) {
			if (observer != null) {
				this.cursor.registerDataSetObserver(observer);
			}

			if (assistantInfo != null && anchorKey != null) {
				anchorPosition = findPosition(this.cursor, Long.parseLong(anchorKey[1]));
			}

			notifyDataSetChanged();
		} else {
			if (assistantInfo != null && anchorKey != null) {
				anchorPosition = 0;
			}
			notifyDataSetChanged();
		}
		return oldCursor;
	}

	public void setAssistantInfo(String[] nodeInfo) {
		// Only two non-empty strings are accepted; anything else keeps the current info. A refresh
		// happens only if an anchor slot already exists.
		if (nodeInfo != null && nodeInfo.length == 2 && !TextUtils.isEmpty(nodeInfo[0]) && !TextUtils.isEmpty(nodeInfo[1])) {
			assistantInfo = nodeInfo;
			if (anchorPosition >= 0) {
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public void selectAll() {
		if (cursor == null) {
			return;
		}
		// Adds every position that maps to a cursor row or the assistant row, never the header.
		// Example: count 4 with the anchor at 0 adds 1, 2 and 3.
		int s = getItemCount();
		for (int i = 0; i < s; ++i) {
			int p = toCursorPosition(i);
			if (p == -2 || p >= 0) {
				Selectable.selectedPositions.add(i);
			}
		}
		notifyDataSetChanged();
	}

	public void setAnchor(String[] nodeInfo) {
		// Ignored until assistant info exists. A null argument removes the assistant row.
		if (assistantInfo == null) {
			return;
		}
		if (nodeInfo == null) {
			anchorKey = null;
			anchorPosition = -1;
			notifyDataSetChanged();
			return;
		}
		this.anchorKey = nodeInfo;
		// If no usable cursor exists yet, the key is stored and swapCursor computes the slot
		// later.
		if (cursor == null || cursor.isClosed()) {
			return;
		}
		final long id = Long.parseLong(anchorKey[1]);
		anchorPosition = findPosition(cursor, id);
		notifyDataSetChanged();
	}

	@Override
	public void deleteSelected() {
		final HashSet<Integer> sel = Selectable.selectedPositions;
		// An empty selection only leaves selection mode.
		if (sel.size() == 0) {
			setMode(0, 0);
			return;
		}
		final ArrayList<String> uids = new ArrayList<>();

		// All positions are turned into uids before anything is deleted, because deleting the
		// assistant row resets anchorPosition and would shift the position mapping partway
		// through.
		for (Integer i : sel) {
			int n = toCursorPosition(i);
			if (n >= 0) {
				if (cursor != null && !cursor.isClosed()) {
					if (cursor.getCount() > n) {
						cursor.moveToPosition(n);
						uids.add(String.valueOf(cursor.getLong(0)));
					}
				}
			} else if (n == -2) {
				uids.add("chatgpt");

			}

		}
		for (String uid : uids) {
			if (TextUtils.equals("chatgpt", uid)) {
				// The assistant entry is deleted from the notes provider and the anchor cleared;
				// other uids have their chat history cleared.
				activity.getContentResolver().delete(AimPadContract.CONTENT_URI, "title=" + 739122771, null);
				anchorKey = null;
				anchorPosition = -1;
				notifyDataSetChanged();
			} else {
				ChatDataHelper.clearChatHistory(activity, uid);
			}
		}
		Selectable.selectedPositions.clear();
		setMode(0, 0);

		updateHostState();

	}

	@Override
	public void setMode(int s, int pos) {
		// With no host nothing changes, not even mode. Entering selection replaces the selection
		// with pos alone; leaving does not clear it, so callers clear it first.
		final MainScreenController host = resolveHost();
		if (host == null) {
			return;
		}
		mode = s;

		FloatingActionButton fab = this.activity.findViewById(R.id.fab);
		if (s == 0) {
			host.setEditMode(false, 1);
			fab.show();

		} else {

			host.setEditMode(true, 1);
			HashSet<Integer> selected = Selectable.selectedPositions;
			selected.clear();
			selected.add(pos);
			LogUtil.i("RectAdper", "added:" + pos);
			fab.hide();
		}
		notifyDataSetChanged();
	}

	@Override
	public void markSelectedRead() {
		// Each selected cursor row is marked seen, keyed by the hash code of its uid string. A
		// failure on one row is swallowed so the remaining rows are still processed, and the
		// header and assistant rows are skipped.
		final HashSet<Integer> sel = Selectable.selectedPositions;
		if (sel.size() == 0) {
			setMode(0, 0);
			return;
		}
		for (Integer i : sel) {
			int n = toCursorPosition(i);
			if (n >= 0) {
				cursor.moveToPosition(n);
				try {
					String s = String.valueOf(cursor.getLong(0));
					ChatDataHelper.markPendingAsSeen(activity.getContentResolver(), s.hashCode());
				} catch (Exception e) {
				}
			}

		}

		Selectable.selectedPositions.clear();
		updateHostState();
		setMode(0, 0);
		notifyDataSetChanged();
	}


	@Override
	public int getMode() {
		return mode;
	}

	@Override
	public boolean onLongClick(View v) {
		((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{100, 80}, -1);
		final int pos = ((ChildRowBinding) v.getTag()).getBindingAdapterPosition();
		// The first long press enters selection mode with the pressed row selected; later long
		// presses toggle a row just as a click does.
		if (mode == 0) {
			setMode(1, pos);
		} else {
			HashSet<Integer> selected = Selectable.selectedPositions;
			if (selected.contains(pos)) {
				selected.remove(pos);
			} else {
				selected.add(pos);
			}
		}
		notifyDataSetChanged();
		return true;
	}

	/**
	 * Called when a queued buddy fetch finishes; the refresh is posted to the UI thread and only
	 * happens when errorCode is 0.
	 */
	private final ActionListener refreshListener = new ActionListener() {
		@Override
		public void onResult(int errorCode, final Buddy buddy) {
			if (errorCode == 0) {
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

	/**
	 * Passed to bindChatRow; a result code of 0 triggers a UI-thread refresh, and failures are
	 * logged rather than thrown.
	 */
	private final UpdateListener updateListener = new UpdateListener() {
		private void refreshSafely() {
			try {
				notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpdate(int resultCode, Object token) {
			if (resultCode == 0) {
				activity.runOnUiThread(this::refreshSafely);
			}
		}
	};
}
