/*
 * Lets the user pick friends from a contacts cursor and then create a group. FriendSelectAdapter
 * starts a CursorLoader in its constructor and resolves each row to a Buddy by the id in column 0.
 * A tap on a friend row toggles that friend in two shared structures: selectedIds, which drives
 * the check mark on friend rows, and selectedList, which SelectedAdapter shows as a horizontal
 * strip. A tap on a chip in the strip removes that friend from both. The first selection slides
 * the friend list down by bottomPadding and removing the last one slides it back, while the create
 * menu item waits on a cancelable dialog and finishes with RESULT_OK when the request reports code
 * 0.
 */
package live.hala;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DefaultItemAnimator;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.SwipeActionBarActivity;

import callback.ActionListener;
import adapters.AdapterDataObserver;
import adapter.ChildRowBinding;
import androidx.recyclerview.widget.DividerItemDecoration;
import callback.UpdateListener;

import java.util.ArrayList;
import java.util.HashSet;

import chat.model.Buddy;

import notesdb.PhonebookPadContract;

import app.request2.CreateGroupRequest;

import app.theme.ThemeHelper;

import app.chat.ui.ChatListBinder;

import app.util.NavTransitions;
import app.util.HalaUtils;
import app.util.Util;

public class GroupCreateActivity extends SwipeActionBarActivity {

    /**
     * Holds buddy ids of the chosen friends; each click handler adds or removes an id together
     * with its Buddy in selectedList, so the set and the list change in step.
     */
    public final HashSet selectedIds = new HashSet();
    private FriendSelectAdapter friendAdapter;

    private RecyclerView selectedRecycler;
    private SelectedAdapter selectedAdapter;
    private RecyclerView friendRecycler;
    /**
     * Pixel value of 100 dp, set in onCreate; used both as the slide distance of the friend list
     * and as its bottom padding while a selection exists.
     */
    private int bottomPadding;
    private int screenWidth;
    /**
     * The same list instance is handed to SelectedAdapter as its data, so every change made here
     * must be followed by a notify call on selectedAdapter.
     */
    private ArrayList selectedList;

    /**
     * Slides the friend list down by bottomPadding over 200 ms, then gives it an equal bottom
     * padding so rows pushed down by the shift can still be scrolled into view.
     */
    private void animateBottomBarOut() {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(friendRecycler, "translationY", 0f, bottomPadding);
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                friendRecycler.setPadding(0, 0, 0, bottomPadding);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Reverses animateBottomBarOut; the padding is cleared at the start rather than the end so the
     * list has its full height while it slides back up.
     */
    private void animateBottomBarIn() {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(friendRecycler, "translationY", bottomPadding, 0f);
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                friendRecycler.setPadding(0, 0, 0, 0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_create);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.group_create);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setSubtitleTextColor(Color.WHITE);
        friendRecycler = (RecyclerView) findViewById(R.id.fri_recyclerview);

        friendRecycler.addItemDecoration(new DividerItemDecoration(this, 1));
        friendRecycler.setLayoutManager(new LinearLayoutManager(this));

        selectedRecycler = (RecyclerView) findViewById(R.id.group_recyclerview);
        // A grid with one span and horizontal orientation gives a single row that scrolls
        // sideways, used for the chips of chosen friends.
        selectedRecycler.setLayoutManager(
                new GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false));

        final Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        //noinspection deprecation
        screenWidth = display.getWidth();
        // With ADJUST_PAN the window is panned, not resized, when the soft keyboard opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        bottomPadding = Util.dpToPx(this, 100);
        // selectedList must exist before SelectedAdapter is built at the next steps, because the
        // adapter keeps this reference rather than a copy of its contents.
        selectedList = new ArrayList<>();
        // Building this adapter also starts loader 0, so friend rows arrive through onLoadFinished
        // after onCreate returns.
        friendAdapter = new FriendSelectAdapter(this);
        friendRecycler.setItemAnimator(new DefaultItemAnimator());
        friendRecycler.setAdapter(friendAdapter);
        selectedAdapter = new SelectedAdapter(this, selectedList);
        selectedRecycler.setItemAnimator(new DefaultItemAnimator());
        selectedRecycler.setAdapter(selectedAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_group_create, menu);
        return true;
    }

    /**
     * Both cases break out of the switch, so the value returned is whatever the superclass returns
     * for this item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem mu) {
        switch (mu.getItemId()) {
            case android.R.id.home:
                NavTransitions.finishWithTransition(this);
                break;
            case R.id.action_create:
                friendRecycler.setClickable(false);
                // Cancelling the wait dialog dismisses it and finishes the activity without
                // setting a result.
                ChatDataHelper.showCancelableWaitingDialog(this, R.string.please_wait, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ChatDataHelper.dismissWaitingDialog();

                        finish();
                    }
                });
                // The outcome is handled on the UI thread because it dismisses the dialog, shows
                // toasts and may finish the activity.
                CreateGroupRequest.createGroup(this, "", "", new UpdateListener() {
                    @Override
                    public void onUpdate(final int code, final Object obj) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    ChatDataHelper.dismissWaitingDialog();
                                    final GroupCreateActivity activity = GroupCreateActivity.this;

                                    // Code 0 sets RESULT_OK with an empty Intent and closes the
                                    // screen; 103 and 19235 each map to their own string resource;
                                    // any other code is shown raw, so code 5 gives the toast
                                    // "ERROR:5".
                                    if (code == 0) {
                                        final Intent i = new Intent();
                                        activity.setResult(Activity.RESULT_OK, i);
                                        NavTransitions.finishWithTransition(activity);
                                    } else if (code == 103) {
                                        Util.showLongToastRes(activity, R.string.error_not_connected);
                                    } else if (code == 19235) {
                                        Util.showLongToastRes(activity, R.string.error_network_not_available);
                                    } else {
                                        Util.showLongToast(activity, "ERROR:" + code);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                });

                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(mu);
    }

    /**
     * Shows the chosen friends as chips; its items list is selectedList itself, and a click on a
     * chip undoes that selection.
     */
    public class SelectedAdapter extends RecyclerView.Adapter<SelectedAdapter.SelectedViewHolder> {


        final private ArrayList items;
        private Context context;

        public SelectedAdapter(Context context, ArrayList dataSet) {
            this.items = dataSet;
            this.context = context;
        }

        @Override
        public void onBindViewHolder(final SelectedViewHolder holder, final int i) {
            final Buddy item = (Buddy) items.get(i);
            holder.nameView.setText(item.getBestName(context));
            item.loadImageInto(context, holder.icon);
        }

        @Override
        public SelectedViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View itemView = LayoutInflater.from(context).inflate(R.layout.item_group_create, parent, false);
            return new SelectedViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        public class SelectedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView icon;
            TextView nameView;

            public SelectedViewHolder(final View itemView) {
                super(itemView);
                this.icon = (ImageView) itemView.findViewById(R.id.friend_icon);
                this.nameView = (TextView) itemView.findViewById(R.id.friend_name);
                itemView.setOnClickListener(this);
            }

            /**
             * NO_POSITION is returned while the item is being removed or before a layout pass, so
             * such clicks are dropped.
             */
            @Override
            public void onClick(final View v) {
                final int pos = this.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;

                final Buddy b = (Buddy) items.get(pos);
                int newIndex = items.indexOf(b);
                selectedIds.remove(b.getBuddyId());
                items.remove(b);

                // The strip is told of the single removal, while the friend list is fully
                // refreshed because the check mark of some unknown cursor row must be cleared.
                selectedAdapter.notifyItemRemoved(newIndex);
                friendAdapter.notifyDataSetChanged();
                // The subtitle shows chosen count over the friend count capped at 200: with 3
                // chosen and 250 friends it reads "3/200", with 50 friends "3/50".
                GroupCreateActivity.this.getSupportActionBar()
                        .setSubtitle(items.size() + "/" + Math.min(friendAdapter.getItemCount(), 200));

                // Removing the last chip slides the friend list back up, matching the slide out
                // done on the first selection.
                if (items.size() == 0) {
                    animateBottomBarIn();

                }
            }
        }
    }

    /**
     * Its binding field is filled by onCreateViewHolder after construction, and the whole row view
     * is its click target.
     */
    class FriendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ChildRowBinding binding;

        public FriendViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        public void onClick(View v) {
            final int p = this.getBindingAdapterPosition();
            if (p == RecyclerView.NO_POSITION) return;

            // getFriend resolves the row through IMWrapper; when no Buddy is known for the id the
            // tap is ignored, even though bindFriend shows a placeholder row for it.
            final Buddy buddy = friendAdapter.getFriend(p);
            if (buddy == null) return;
            int index;
            // Toggles membership: an unknown id is appended to the end of the strip, a known one
            // is removed from both structures.
            if (!selectedIds.contains(buddy.getBuddyId())) {
                selectedIds.add(buddy.getBuddyId());
                selectedList.add(buddy);
                // New chips go at the end, so the strip is scrolled to that last index to keep the
                // newest chip visible.
                selectedAdapter.notifyItemInserted(selectedList.size() - 1);
                selectedRecycler.scrollToPosition(selectedList.size() - 1);
                // A size of exactly 1 after adding means this is the first selection, the only
                // moment the list slides out.
                if (selectedList.size() == 1) {
                    animateBottomBarOut();
                }
            } else {
                selectedIds.remove(buddy.getBuddyId());
                // The index is looked up before the removal so notifyItemRemoved gets the slot the
                // chip occupied.
                index = selectedList.indexOf(buddy);
                selectedList.remove(buddy);
                selectedAdapter.notifyItemRemoved(index);
                if (selectedList.size() == 0) {
                    animateBottomBarIn();
                }

            }
            // A full refresh redraws the check mark on the tapped row, since bindFriend reads
            // selectedIds.
            friendAdapter.notifyDataSetChanged();
            GroupCreateActivity.this.getSupportActionBar()
                    .setSubtitle(selectedList.size() + "/" + Math.min(friendAdapter.getItemCount(), 200));
        }
    }


    /**
     * Cursor-backed adapter for the friend list; it serves as its own LoaderCallbacks for loader 0
     * and keeps the current cursor in the cursor field.
     */
    class FriendSelectAdapter extends RecyclerView.Adapter<FriendViewHolder>
            implements LoaderManager.LoaderCallbacks {
        private final Activity activity;
        private final LayoutInflater inflater;
        /**
         * Registered on whichever cursor is current and unregistered when that cursor is swapped
         * out.
         */
        private final DataSetObserver observer;
        private Cursor cursor;

        FriendSelectAdapter(final Activity owner) {
            this.activity = owner;
            this.inflater = owner.getLayoutInflater();
            this.observer = new AdapterDataObserver(this);
            // initLoader here means loading begins as soon as the adapter is created, with results
            // delivered back to this adapter.
            GroupCreateActivity.this.getSupportLoaderManager().initLoader(0, null, this);
        }

        @Override
        public void onBindViewHolder(FriendViewHolder holder, int position) {
            bindFriend(holder, position);
        }

        /**
         * Moves the shared cursor to the row, so it needs a loaded cursor and an index below
         * getItemCount; may return null when IMWrapper has no Buddy for the id.
         */
        Buddy getFriend(final int index) {
            cursor.moveToPosition(index);
            // column 0 holds the buddy id
            final String id = String.valueOf(cursor.getLong(0));


            return IMWrapper.getInstance().getBuddyByHiNo(activity, id);
        }

        /**
         * Passed to bindChatRow; only code 0 triggers a full refresh on the UI thread, other codes
         * are ignored.
         */
        private UpdateListener refreshListener = new UpdateListener() {
            @Override
            public void onUpdate(int code, Object obj) {
                if (code == 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FriendSelectAdapter.this.notifyDataSetChanged();
                            } catch (Exception x) {
                                x.printStackTrace();
                            }
                        }
                    });
                }
            }

        };
        /**
         * Handed to queueBuddyFetch; a result with listenerId 0 refreshes the whole list on the UI
         * thread so the fetched Buddy replaces the placeholder row.
         */
        private ActionListener contactListener = new ActionListener() {

            @Override
            public void onResult(int listenerId, Buddy b) {
                if (listenerId == 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FriendSelectAdapter.this.notifyDataSetChanged();
                            } catch (Exception x) {
                            }
                        }
                    });
                }
            }

        };

        /**
         * Reads one cursor row, resolves its Buddy, queues a fetch when the data looks stale or
         * missing, binds the shared chat-row layout, then sets the status line and the check mark.
         */
        public void bindFriend(final FriendViewHolder holder, final int position) {
            final Cursor c = cursor;
            final ChildRowBinding item;
            item=holder.binding;

            c.moveToPosition(position);

            final IMWrapper imw = IMWrapper.getInstance();
            // column 0 holds the buddy id, column 2 the time of its last update
            final String id = String.valueOf(c.getLong(0));
            Buddy b = imw.getBuddyByHiNo(activity, id);
            final long lastUpdate = c.getLong(2);
            // A fetch is queued if the row's update time is more than 87400000 ms in the past, the
            // Buddy is unknown, or it is a special account; a row stamped 1000 ms ago with a known
            // ordinary Buddy queues nothing.
            if (System.currentTimeMillis() - lastUpdate > 87400000L || b == null || b.isSpecialAccount()) {
                IMWrapper.getInstance().queueBuddyFetch(activity, id, contactListener);
            }


            if (b != null) {
                ChatListBinder.bindChatRow(activity, b, item, ChatListBinder.STATE_NO_CHAT, 0, refreshListener);
            } else {
                // An unknown id still gets a row, drawn from a Buddy holding only the id and an
                // empty name, until contactListener reports the fetch.
                b = new Buddy(id, "", 1);
                ChatListBinder.bindChatRow(activity, b, item, ChatListBinder.STATE_NO_CHAT, 0, refreshListener);
            }
            // parseStatus yields a Pair of the status text and a drawable resource id, which is
            // drawn at the start side of the preview line.
            final Pair st = HalaUtils.parseStatus(activity, b.getHobby());
            item.previewView.setText((CharSequence) st.first);
            item.previewView.setVisibility(View.VISIBLE);
            item.previewView.setCompoundDrawablesRelativeWithIntrinsicBounds(((Integer) st.second).intValue(), 0, 0, 0);

            // The check mark comes from selectedIds alone; a background resource of 0 clears it on
            // recycled rows.
            if (selectedIds.contains(b.getBuddyId())) {
                item.unreadView.setBackgroundResource(R.drawable.img_checked);
            } else {
                item.unreadView.setBackgroundResource(0);
            }
        }

        /**
         * Builds the chat-row binding inside the inflated row, resizes its unread badge to an 18
         * dp square to hold the check image, and makes the holder the row's click listener.
         */
        @Override
        public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = inflater.inflate(R.layout.sub_select_child, parent, false);
            final FriendViewHolder holder = new FriendViewHolder(v);
            final ChildRowBinding item = ChatListBinder.createRowHolder(activity, (ViewGroup) v, true);
            final ViewGroup.LayoutParams p= item.unreadView.getLayoutParams();
            p.width=p.height= Util.dpToPx(activity,18);
            holder.binding=item;
            v.setBackgroundResource(R.drawable.bkg_lv_selected);
            ThemeHelper.applyViewTint(v);
            v.setOnClickListener(holder);
            return holder;
        }


        public void loadFinished(final Loader<Cursor> loader, final Cursor data) {
            swapCursor(data);
        }

        /**
         * Returns null when the same cursor is passed again, otherwise the previous cursor, which
         * is not closed here; the observer moves to the new cursor and a null argument empties the
         * list.
         */
        public Cursor swapCursor(final Cursor c) {
            if (c == this.cursor) {
                return null;
            }
            final Cursor old = this.cursor;
            if (old != null) {
                if (observer != null) {
                    old.unregisterDataSetObserver(observer);
                }
            }
            this.cursor = c;
            if (c != null) {
                if (observer != null) {
                    c.registerDataSetObserver(observer);
                }
                notifyDataSetChanged();
            } else {
                notifyDataSetChanged();
            }
            return old;
        }

        /**
         * Dropping the cursor stops the adapter from reading one the loader is about to release.
         */
        @Override
        public void onLoaderReset(Loader loader) {
            swapCursor(null);
        }

        /**
         * Queries PhonebookPadContract.CONTENT_URI with ChatDataHelper.typeProjection, leaving out
         * the row whose _id is 10000 and sorting by ns in ascending order.
         */
        @Override
        public Loader onCreateLoader(int id, Bundle args) {

            Uri uri = PhonebookPadContract.CONTENT_URI;
            uri = uri.buildUpon().build();
            return new CursorLoader(activity, uri,
                    ChatDataHelper.typeProjection, "_id!=10000", null, "ns ASC");
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            loadFinished(loader, (Cursor) data);
        }


        /**
         * A cursor that has been closed is dropped here and counted as an empty list, so later
         * binds never read it.
         */
        @Override
        public int getItemCount() {
            if (this.cursor != null && this.cursor.isClosed()) this.cursor = null;
            return (this.cursor == null) ? 0 : this.cursor.getCount();
        }


    }
}
