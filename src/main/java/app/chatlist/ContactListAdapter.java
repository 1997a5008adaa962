/*
 * Builds the contact list from two cursors: friend rows from the cursor given to swapCursor, and
 * invite rows from a phone-number cursor loaded once on a background executor. The list is a
 * header at position 0, then the friend rows with a voice-mate row inserted, then the invite rows.
 * resolveRow maps each adapter position to a {view type, cursor index} pair, which
 * getItemViewType, getItemId, onBindViewHolder, getItem and onClick all rely on. specialPosition
 * fixes where the voice-mate row sits and is recomputed on every swapCursor. A long press toggles
 * an edit mode in which a friend row's remove button opens a confirmation dialog.
 */
package app.chatlist;

import android.app.Activity;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.RequestManagers;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.TaskCallback;

import common.customview.ButtonAlertBuilder;
import common.customview.ItemViewHolder;

import callback.ActionListener;
import adapters.AdapterDataObserver;
import adapter.ChildRowBinding;
import adapters.Selectable;
import callback.UpdateListener;

import chat.model.Buddy;

import androidx.core.util.Pair;

import live.hala.R;

import app.util.HalaUtils;
import app.util.TextAvatarDrawable;
import app.util.Util;

import app.match.MainScreenController;

import app.chat.ui.ChatListBinder;

import app.theme.ThemeHelper;

import notesdb.MobileNumberPadContract;

import contacts.ContactEntry;
import contacts.InviteViewHolder;

public final class ContactListAdapter extends RecyclerView.Adapter
        implements  View.OnLongClickListener, View.OnClickListener, Selectable {

    private final Activity activity;
    private final LayoutInflater inflater;
    /**
     * Supplied by the owner and attached to row views and the invite button, so row and invite
     * taps are handled there, not here.
     */
    private final View.OnClickListener clickListener;
    private final MainScreenController adHelper;
    private final DataSetObserver dataObserver;


    /**
     * Column 0 is read as the hino value and column 2 as a millisecond timestamp.
     */
    private Cursor friendCursor;
    /**
     * -1 until the first swapCursor, meaning no voice-mate row; afterwards it is the friend row
     * before which the voice-mate row is drawn, or the row count to put it after the last friend.
     */
    private int specialPosition = -1;
    /**
     * Invite rows with columns _id and nme; stays null until the background query in swapCursor
     * sets it on the UI thread.
     */
    private Cursor extraCursor;
    private int mode = 0;
    /**
     * Null until setVoiceMate receives a valid pair: [0] display name, [1] image source.
     */
    private String[] voiceMate = null;

    /**
     * Passed to queueBuddyFetch; for what == 0 it rebinds the list on the UI thread and ignores
     * refresh exceptions.
     */
    private ActionListener syncCallback = new ActionListener() {
        private void refresh() {
            try {
                notifyDataSetChanged();
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onResult(int what, Buddy o) {
            if (what == 0) {
                activity.runOnUiThread(this::refresh);
            }
        }
    };


    /**
     * Handed to ChatListBinder.bindChatRow; it does the same UI-thread refresh as syncCallback,
     * but prints failures.
     */
    private UpdateListener updateCallback = new UpdateListener() {
        private void reload() {
            try {
                notifyDataSetChanged();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        @Override
        public void onUpdate(int what, Object data) {
            if (what == 0) { // update on bind view
                activity.runOnUiThread(this::reload);
            }
        }
    };

    private static Cursor getExtraCursor(ContactListAdapter adapter) {
        return adapter.extraCursor;
    }


    private static void setExtraCursor(ContactListAdapter adapter, Cursor c) {
        adapter.extraCursor = c;
    }


    public ContactListAdapter(Activity activity, MainScreenController ctrl, View.OnClickListener ol) {
        this.activity = activity;
        inflater = activity.getLayoutInflater();
        clickListener = ol;
        adHelper = ctrl;
        dataObserver = new AdapterDataObserver(this);
    }

    // Scans from the last row backwards for the "10000" account; returns the row count if it is absent.
    private static int findSpecialPosition(Cursor cursor) {
        // A missing or closed cursor yields 0, so the voice-mate row comes right after the header.
        if (cursor == null || cursor.isClosed()) {
            return 0;
        }
        cursor.moveToLast();
        while (!cursor.isBeforeFirst()) {
            String hiNo = String.valueOf(cursor.getLong(0));
            if (TextUtils.equals(hiNo, "10000")) {
                return cursor.getPosition();
            }
            cursor.moveToPrevious();
        }
        return cursor.getCount();
    }

    /**
     * Returns {view type, index into the matching cursor}, or null for negative positions or an
     * unplaceable specialPosition. Example with 5 friends and specialPosition 2: position 0 is the
     * header, 1 and 2 are friend rows 0 and 1, 3 is the voice-mate row, 4 to 6 are friend rows 2
     * to 4 (position - 2), and 7 is invite row 0 (7 - 5 - 2).
     */
    private int[] resolveRow(int position) {
        if (position < 0) {
            return null;
        }
        if (position == 0) {
            return new int[]{
                    DIFF_HEADER_HIDE_CHT_ID, -1
            };
        }
        if (specialPosition >= 0 && specialPosition == position - 1) {
            return new int[]{
                    DIFF_HEADER_VOICE_MATE, -1
            };
        }
        int c3count = 0;
        if (friendCursor != null && !friendCursor.isClosed()) {
            c3count = friendCursor.getCount();
        }
        // With no voice-mate row only the header is skipped: with 5 friends, position 6 is invite
        // row 0.
        if (specialPosition < 0) {
            int p = position - 1;
            if (p < c3count) {
                return new int[]{
                        DIFF_BUDDY, p
                };
            }
            //first row is header
            return new int[]{
                    DIFF_INVITE_FR, position - c3count - 1
            };
        }

        // A specialPosition beyond the friend count cannot be placed, so the row stays unresolved.
        if (specialPosition > c3count) {
            //bad state
            return null;
        }
        int p = position - 1;
        if (p < specialPosition) {
            return new int[]{
                    DIFF_BUDDY, p
            };
        }
        // Uses <= because friend row specialPosition is still shown, one place below the
        // voice-mate row; with specialPosition 5 of 5 rows, position 6 is the voice-mate row and
        // position 7 is invite row 0.
        if (p <= c3count) {
            return new int[]{
                    DIFF_BUDDY, position - 2
            };
        }
        return new int[]{
                DIFF_INVITE_FR, position - c3count - 2
        };
    }


    /**
     * Invite rows keep an InviteViewHolder in the holder tag; every other non-header type, the
     * voice-mate row included, keeps a ChildRowBinding that onBindViewHolder casts back. Only
     * friend rows get the long-press listener, and each ChildRowBinding's remove button routes to
     * this adapter's onClick.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder holder;
        if (viewType == DIFF_HEADER_HIDE_CHT_ID) {
            View view = inflater.inflate(R.layout.sub_child_header, parent, false);
            adHelper.postHeaderHeight(view, 0);
            holder = new ItemViewHolder(view);
        } else if (viewType == DIFF_INVITE_FR) {
            View view = inflater.inflate(R.layout.sub_contacts_item_add, parent, false);
            holder = new ItemViewHolder(view);
            // create sub holder
            InviteViewHolder subHolder = new InviteViewHolder(view);
            subHolder.actionButton.setText(R.string.phone_contacts_invite);
            holder.tag = subHolder;
            view.setBackgroundResource(R.drawable.bkg_lv_selected);
            ThemeHelper.applyViewTint(view);
            view.setOnClickListener(clickListener);
            subHolder.actionButton.setOnClickListener(clickListener);
        } else {
            View view = inflater.inflate(R.layout.sub_select_child, parent, false);
            holder = new ItemViewHolder(view);
            ChildRowBinding subHolder = ChatListBinder.createRowHolder(activity, (ViewGroup) view, true);
            subHolder.removeView.setOnClickListener(this);
            holder.tag = subHolder;
            view.setBackgroundResource(R.drawable.bkg_lv_selected);
            ThemeHelper.applyViewTint(view);
            view.setOnClickListener(clickListener);

            if (viewType == DIFF_BUDDY) {
                view.setOnLongClickListener(this);
            }

        }
        return holder;
    }

    @Override
    public void selectAll() {
    }

    @Override
    public void deleteSelected() {
    }

    /**
     * Switches the controller's edit mode and the FAB, then rebinds, because bindChatRow takes
     * mode and friend rows tag their remove button only in mode 1.
     */
    @Override
    public void setMode(int mode, int selectedPosition) {
        this.mode = mode;

        FloatingActionButton btn = activity.findViewById(R.id.fab);
        if (mode == 0) {
            adHelper.setEditMode(false, 2);

            btn.show();

        } else {
            adHelper.setEditMode(true, 2);
            btn.hide();
        }
        notifyDataSetChanged();
    }

    @Override
    public void clearMode() {
    }

    @Override
    public int getMode() {
        return mode;
    }


    /**
     * Recomputes specialPosition before the refresh so resolveRow sees the new layout. The old
     * cursor is returned unclosed for the caller; passing the current cursor again returns null
     * and changes nothing.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == friendCursor) {
            return null;
        }
        Cursor oldCursor = friendCursor;
        if (oldCursor != null) {
            DataSetObserver observer = dataObserver;
            if (observer != null) {
                oldCursor.unregisterDataSetObserver(observer);
            }
        }
        friendCursor = newCursor;
        specialPosition = findSpecialPosition(newCursor);

        if (friendCursor != null) {
            DataSetObserver observer = dataObserver;
            if (observer != null) {
                friendCursor.registerDataSetObserver(observer);
            }
            notifyDataSetChanged();
        } else {
            notifyDataSetChanged();
        }

        // The query runs on ServerStub.executor, off the UI thread, and swapCursor returns without
        // waiting for it.
        if (extraCursor == null) {
            ServerStub.executor.execute(new Runnable() {

                @Override
                public void run() {
                    // A thrown query is only printed and leaves extraCursor null, so the next
                    // swapCursor queries again.
                    try {
                        final Cursor inviteCursor = activity.getContentResolver().query(
                                MobileNumberPadContract.CONTENT_URI,
                                new String[]{"_id", "nme"},
                                null, // where
                                null, // selection args
                                "ns ASC");

                        // Any non-null result, even an empty one, stops further queries. Only a
                        // non-empty result adds rows, so only that triggers a refresh. The cursor
                        // is set on the UI thread, where the list reads its count.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    ContactListAdapter.setExtraCursor(ContactListAdapter.this, inviteCursor);
                                    final Cursor ae = ContactListAdapter.getExtraCursor(ContactListAdapter.this);
                                    if (ae != null && ae.getCount() > 0) {
                                        notifyDataSetChanged();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        return oldCursor;
    }

    /**
     * Accepts exactly two non-empty strings; anything else is ignored and keeps the previous
     * value, e.g. {name, ""} changes nothing.
     */
    public void setVoiceMate(String[] names) {
        if (names == null || names.length != 2 || TextUtils.isEmpty(names[0]) || TextUtils.isEmpty(names[1])) {
            return;
        }
        voiceMate = names;
        notifyDataSetChanged();
    }


    /**
     * Header plus friends plus invites, plus one voice-mate row once specialPosition is set: 5
     * friends and 3 invites give 10 items.
     */
    @Override
    public int getItemCount() {
        int c3count = 0;
        if (friendCursor != null && !friendCursor.isClosed()) {
            c3count = friendCursor.getCount();
        }

        int c2count = 0;
        if (extraCursor != null && !extraCursor.isClosed()) {
            c2count = extraCursor.getCount();
        }
        if (specialPosition >= 0) {
            return c3count + c2count + 1 + 1;
        }
        return c3count + c2count + 1;
    }

    /**
     * Header and voice-mate rows get the fixed ids 1 and 2, friend rows their hino value and
     * invite rows their _id; unresolved positions give -1.
     */
    @Override
    public long getItemId(int position) {
        int[] rowInfo = resolveRow(position);
        if (rowInfo == null) {
            return -1;
        }
        if (rowInfo[0] == DIFF_HEADER_HIDE_CHT_ID) {
            return 1; // any value just not -1
        }
        if (rowInfo[0] == DIFF_HEADER_VOICE_MATE) {
            return 2; // any value just not -1
        }
        if (rowInfo[0] == DIFF_BUDDY) {
            friendCursor.moveToPosition(rowInfo[1]);
            return friendCursor.getLong(0); //hi
        }

        long id = -1;
        if (rowInfo[0] == DIFF_INVITE_FR) {
            extraCursor.moveToPosition(rowInfo[1]);
            id = extraCursor.getLong(0); // _id
        }
        return id;

    }

    /**
     * View type codes, also used as the row kind in resolveRow results; getItemViewType falls back
     * to DIFF_BUDDY (0) for unresolved positions.
     */
    static final int DIFF_HEADER_HIDE_CHT_ID = 1;
    static final int DIFF_HEADER_VOICE_MATE = 3;
    static final int DIFF_BUDDY = 0;
    static final int DIFF_INVITE_FR = 2;

    @Override
    public int getItemViewType(int position) {
        int[] rowInfo = resolveRow(position);
        if (rowInfo != null) {
            return rowInfo[0];
        } else {
            return 0;
        }
    }

    /**
     * Called once the Lottie composition has loaded; the animation then loops forever.
     */
    private static void setupAnimation(LottieDrawable animatable, LottieComposition composition) {
        animatable.setComposition(composition);
        animatable.setRepeatCount(LottieDrawable.INFINITE);
        animatable.playAnimation();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] rowInfo = resolveRow(position);
        if (rowInfo == null) {
            return;
        }
        if (rowInfo[0] == DIFF_HEADER_HIDE_CHT_ID) {
            return;
        }
        // With no voiceMate the row shows the default name and an animated icon; the
        // LottieDrawable is set on the avatar at once but plays only when its composition arrives.
        // With voiceMate set, [0] is the name and [1] the circle-cropped avatar image.
        if (rowInfo[0] == DIFF_HEADER_VOICE_MATE) {
            var subHolder = (ChildRowBinding) ((ItemViewHolder) holder).tag;
            if (voiceMate == null) {
                subHolder.nameView.setText(R.string.voice_mate_name);
                subHolder.previewView.setText("");
                final var animatable = new LottieDrawable();
                LottieCompositionFactory.fromRawRes(activity, R.raw.voice_mate_icon)
                        .addListener(composition ->
                                setupAnimation(animatable, composition));
                subHolder.avatar.setImageDrawable(animatable);
            } else {
                subHolder.nameView.setText(voiceMate[0]);
                subHolder.previewView.setText(R.string.voice_mate_name);
                RequestManagers.with(activity).load(voiceMate[1]).circleCrop().into(subHolder.avatar);
            }
        } else if (rowInfo[0] == DIFF_INVITE_FR) {
            extraCursor.moveToPosition(rowInfo[1]);
            InviteViewHolder subHolder = (InviteViewHolder) ((ItemViewHolder) holder).tag;
            // The adapter position stored on the invite button travels with it to the shared
            // clickListener.
            subHolder.actionButton.setTag(position);

            // Column 0 is shown as the subtitle number; column 1 is the title and also feeds the
            // text avatar.
            String hi = String.valueOf(extraCursor.getLong(0));
            subHolder.subtitle.setText(hi);

            String name = extraCursor.getString(1);
            subHolder.title.setText(name);

            TextAvatarDrawable iconDrawable = new TextAvatarDrawable(name, name);
            subHolder.avatar.setImageDrawable(iconDrawable);

        } else {
            Cursor cursor = friendCursor;
            ChildRowBinding subHolder = (ChildRowBinding) ((ItemViewHolder) holder).tag;
            // DIFF_BUDDY
            cursor.moveToPosition(rowInfo[1]);

            final String hiNo = String.valueOf(cursor.getLong(0));
            Buddy buddy = IMWrapper.getInstance().getBuddyByHiNo(activity, hiNo);
            long cdt = cursor.getLong(2);

            // A fetch is queued when the row's timestamp is more than 87400000 ms old, no buddy is
            // found, or it is a special account; syncCallback then rebinds on what == 0.
            if (System.currentTimeMillis() - cdt > 87400000L || buddy == null || buddy.isSpecialAccount()) {
                IMWrapper.getInstance().queueBuddyFetch(activity, hiNo, syncCallback);
            }

            String status;
            // Without a Buddy, the row is bound from a new Buddy holding only the hino value, and
            // the status text is empty.
            if (buddy == null) {
                status = "";
                ChatListBinder.bindChatRow(activity, new Buddy(hiNo, "", 1), subHolder, ChatListBinder.STATE_NO_CHAT, mode, updateCallback);
            } else {
                ChatListBinder.bindChatRow(activity, buddy, subHolder, ChatListBinder.STATE_NO_CHAT, mode, updateCallback);
                status = buddy.getHobby();
            }

            // parseStatus returns the preview text and a drawable resource placed before it.
            Pair pair = HalaUtils.parseStatus(activity, status);
            subHolder.previewView.setText((CharSequence) pair.first);
            subHolder.previewView.setVisibility(View.VISIBLE);
            subHolder.previewView.setCompoundDrawablesRelativeWithIntrinsicBounds(((Integer) pair.second).intValue(), 0, 0, 0);

            // Only in edit mode does the remove button carry the position that onClick reads back.
            if (mode == 1) {
                subHolder.removeView.setTag(position);
            }
        }
    }


    /**
     * Returns null for the header or unresolved rows, a new Buddy with a fixed id for the
     * voice-mate row, a ContactEntry holding the name and column-0 number for invite rows, and the
     * looked-up Buddy for friend rows, which may be null.
     */
    public Object getItem(int position) {
        int[] rowInfo = resolveRow(position);
        if (rowInfo == null) {
            return null;
        }
        int type = rowInfo[0];
        if (type == DIFF_HEADER_HIDE_CHT_ID) {
            return null;
        } else if (type == DIFF_HEADER_VOICE_MATE) {
            return new Buddy("chatgpt", "", 1);
        } else if (type == DIFF_INVITE_FR) {
            if (extraCursor == null || extraCursor.isClosed()) {
                return null;
            }
            extraCursor.moveToPosition(rowInfo[1]);
            String hi = String.valueOf(extraCursor.getLong(0));
            String name = extraCursor.getString(1);
            ContactEntry ce = new ContactEntry(name);
            ce.addNumber(hi, "");
            return ce;

        } else if (friendCursor != null && !friendCursor.isClosed()) {
            // Buddy
            friendCursor.moveToPosition(rowInfo[1]);
            String hi = String.valueOf(friendCursor.getLong(0));
            return IMWrapper.getInstance().getBuddyByHiNo(activity, hi);
        }
        return null;
    }

    /**
     * Reached from a friend row's remove button, whose tag holds the adapter position; other row
     * kinds are ignored. It asks for confirmation, naming the buddy or using an empty name when
     * none is found, before submitting the request.
     */
    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        int[] rowInfo = resolveRow(position);
        if (rowInfo == null || rowInfo[0] != DIFF_BUDDY) {
            return;
        }

        // DIFF_BUDDY
        friendCursor.moveToPosition(rowInfo[1]);

        final String hi = String.valueOf(friendCursor.getLong(0));

        final Buddy buddy = IMWrapper.getInstance().getBuddyByHiNo(activity, hi);
        String bantxt = buddy == null ? "" : buddy.resolveName(activity);
        ButtonAlertBuilder builder = new ButtonAlertBuilder(activity, 1)
                .setIconRes(R.drawable.img_add_request_big)
                .setBannerRes(R.drawable.alert_dialog_banner_bkg, R.drawable.alert_dialog_banner_img);
        final var alertDialog = builder.setTitle(R.string.ctx_remove_from_friend_list)
                .setMessage(activity.getString(R.string.ctx_remove_from_friend_list_ask, bantxt))
                .show();
        builder.setActionButtonRes(R.string.yes, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                IMWrapper.getInstance().submitBuddyRequest(activity, hi, new TaskCallback.TaskCallbackStub() {
                    @Override
                    public void onTaskResult(final int errorCode, String message) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Handled on the UI thread: 0 rebinds, 19235 shows the
                                // network-unavailable message, 103 shows the not-connected
                                // message, and any other code shows ERROR: followed by it.
                                if (errorCode == 0) {
                                    notifyDataSetChanged();
                                } else if (errorCode == 19235) {
                                    Util.showLongToastRes(activity, R.string.error_network_not_available);
                                } else if (errorCode == 103) {
                                    Util.showLongToastRes(activity, R.string.error_not_connected);
                                } else {
                                    Util.showShortToast(activity, "ERROR:" + errorCode);
                                }
                            }
                        });
                    }
                });
            }
        });

        builder.setCancelButton(R.string.cancel, v1 -> dismissDialog(alertDialog, v1));
    }

    private static void dismissDialog(androidx.appcompat.app.AlertDialog alertDialog, View button) {
        alertDialog.dismiss();
    }

    /**
     * Toggles between mode 0 and 1 after a short vibration, from any friend row.
     */
    @Override
    public boolean onLongClick(View v) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
        vibrator.vibrate(new long[]{100, 80}, -1);

        if (mode == 0) {
            setMode(1, 0);
        } else {
            setMode(0, 0);
        }
        notifyDataSetChanged();
        return true;
    }
}
