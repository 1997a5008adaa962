/*
 * Shows call-history rows from a cursor in a RecyclerView, with a header at adapter position 0 and
 * cursor row N at position N+1. swapCursor installs the cursor and moves the data-set observer
 * onto it. bindRow fills each row from cursor columns, and takes the name and image from a cached
 * Buddy when one exists. Selection lives in the static Selectable.selectedPositions set, keyed by
 * cursor row: setMode seeds it, the view holder toggles it, and deleteSelected deletes the chosen
 * chats by id before leaving edit mode.
 */
package app.chatlist;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;

import adapters.AdapterDataObserver;
import adapters.Selectable;
import callback.UpdateListener;

import java.util.HashSet;

import chat.model.Buddy;

import app.match.MainScreenController;

import app.util.Util;

import live.hala.HalaActivity;
import live.hala.R;

public class CallHistoryAdapter extends RecyclerView.Adapter implements Selectable {

    /**
     * bindRow, getItemId and the view holder read columns by index (0 _id, 1 hino, 2 name, 3
     * created, 5 l, 7 img, 9 type), so reordering this array means changing those indices.
     */
    public static final String[] COLUMNS = {
            "_id",
            "hino",
            "name",
            "created",
            "title",

            "l",
            "r",
            "img",
            "dur",
            "type"};
    protected Cursor cursor;
    private final Activity activity;
    private final ContentResolver resolver;
    private final LayoutInflater inflater;
    private final DataSetObserver dataObserver;
    private final MainScreenController controller;

    public CallHistoryAdapter(Activity activity, MainScreenController ac) {
        this.activity = activity;
        resolver = activity.getContentResolver();
        inflater = activity.getLayoutInflater();
        dataObserver = new AdapterDataObserver(this);
        setHasStableIds(true);
        controller = ac;
    }


    /**
     * Prefers the controller given to the constructor, then the activity's main page; when both
     * are null, setMode returns without changing anything.
     */
    private MainScreenController getController() {
        if (controller != null) {
            return controller;
        }
        if (activity instanceof HalaActivity) {
            return ((HalaActivity) activity).getMainPage();
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((CallHistoryViewHolder) holder, position);
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Position 0 is the header, whose holder comes from the one-argument constructor and has no
     * row views, so it returns before touching them; other positions read cursor row position - 1,
     * e.g. position 3 reads row 2.
     */
    public void bindRow(CallHistoryViewHolder cellHolder, int position) {
        if (position == 0) {
            if (cursor != null) {
                cursor.getCount();
            }
            return;
        }

        getCursor().moveToPosition(position - 1);

        final String hi = cursor.getString(1);
        final Buddy buddy = IMWrapper.getInstance().getBuddyCached(activity.getContentResolver(), hi);

        final String name = (buddy == null) ? cursor.getString(2) : buddy.getBestName(activity);
        final long cdt = cursor.getLong(3);
        // Column 5 equal to 1 gives 0 and the video icon below; any other value gives 1 and the
        // audio icon.
        final int lOrR = ((cursor.getInt(5) == 1) ? 0 : 1);
        final String img = (buddy == null) ? cursor.getString(7) : buddy.getImageName();
        final short type = cursor.getShort(9);


        // updateCallback, handed to the loader here, rebinds the whole list whenever it receives
        // what == 0.
        Buddy.loadAvatar(activity, IMWrapper.getInstance(), cellHolder.icon, img, 0, updateCallback);

        cellHolder.nameView.setText(Util.processText(activity, name));
        cellHolder.typeIcon.setImageResource((lOrR == 0) ? R.drawable.sub_item_video : R.drawable.sub_item_audio);
        cellHolder.dateView.setText(Util.formatDateTime(activity, cdt));
        int p;
        // Types 2, 5, 7 and 8 put the up-arrow drawable before the date, types 3, 4 and 6 the down
        // arrow; any other value leaves 0, which sets no drawable.
        switch (type) {
            case 5:
            case 7:
            case 8:
            case 2:
                p = R.drawable.z_arraw_up;
                break;
            case 3:
            case 4:
            case 6:
                p = R.drawable.z_arraw_down;
                break;
            default:
                p = 0;
                break;
        }

        cellHolder.dateView.setCompoundDrawablesRelativeWithIntrinsicBounds(p, 0, 0, 0);

        // In edit mode the remove button marks only rows whose cursor row, position - 1, is in the
        // selection.
        if (mode == 0) {
            cellHolder.removeButton.setVisibility(View.GONE);
            cellHolder.typeIcon.setVisibility(View.VISIBLE);
        } else {
            cellHolder.typeIcon.setVisibility(View.GONE);
            if (Selectable.selectedPositions.contains(position - 1)) {
                cellHolder.removeButton.setVisibility(View.VISIBLE);
            } else {
                cellHolder.removeButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posts the refresh through runOnUiThread so it also works when called from another thread;
     * exceptions from the refresh are swallowed and other what values are ignored.
     */
    private UpdateListener updateCallback = new UpdateListener() {
        @Override
        public void onUpdate(int what, Object obj) {
            if (what == 0) {// update on bind view
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CallHistoryAdapter.this.notifyDataSetChanged();
                        } catch (Exception ex) {
                        }

                    }
                });
            }
        }
    };


    /**
     * View type 1 occurs only at position 0 and gets the header layout, whose empty view height is
     * posted to the controller; every other type gets a call row wired for clicks.
     */
    @Override
    public CallHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CallHistoryViewHolder cellHolder;

        if (viewType == 1) {
            View settingsHeader = inflater.inflate(R.layout.sub_child_header_with_fan_ad, parent, false);
            controller.postHeaderHeight(settingsHeader.findViewById(android.R.id.empty), Util.dpToPx(activity, 0));
            cellHolder = new CallHistoryViewHolder(settingsHeader);
        } else {
            View view = inflater.inflate(R.layout.sub_item_call_history, parent, false);
            cellHolder = new CallHistoryViewHolder(activity, this, view);
        }
        return cellHolder;
    }


    /**
     * Passing the current cursor again returns null and changes nothing; otherwise the old cursor
     * is returned unclosed, so closing it is left to the caller.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        if (oldCursor != null) {
            DataSetObserver obs = dataObserver;
            if (obs != null) {
                oldCursor.unregisterDataSetObserver(obs);
            }
        }
        cursor = newCursor;

        if (cursor != null) {
            DataSetObserver obs = dataObserver;
            if (obs != null) {
                cursor.registerDataSetObserver(obs);
            }
            notifyDataSetChanged();
        } else {
            notifyDataSetChanged();
        }
        return oldCursor;
    }


    /**
     * Selects cursor rows 0..count-1, not adapter positions, and needs a non-null cursor.
     */
    @Override
    public void selectAll() {
        int c = cursor.getCount();
        for (int i = 0; i < c; i++) {
            Selectable.selectedPositions.add(i);
        }
        notifyDataSetChanged();

    }

    /**
     * An empty selection only leaves edit mode. When the selection size equals the row count, a
     * single deleteChatById call with a null id replaces the per-row calls; otherwise each
     * selected row is visited for its column-0 id, e.g. {0, 2} deletes the ids at rows 0 and 2.
     */
    @Override
    public void deleteSelected() {
        final HashSet<Integer> selected = Selectable.selectedPositions;
        int c = selected.size();
        if (c == 0) {
            setMode(0, 0);
            return;
        }
        int size = selected.size();
        int count = cursor.getCount();

        ContentResolver contentResolver = activity.getContentResolver();
        if (size == count) {
            ChatDataHelper.deleteChatById(contentResolver, null);
        } else {
            final Cursor cls = cursor;
            for (Integer stamps : selected) {
                cls.moveToPosition(stamps);
                long id = cls.getLong(0);
                ChatDataHelper.deleteChatById(contentResolver, String.valueOf(id));
            }
        }
        setMode(0, 0);
    }

    /**
     * Entering edit mode replaces the selection with just pos and hides the FAB; leaving it shows
     * the FAB but keeps the set until the next entry clears it.
     */
    @Override
    public void setMode(int mode, int pos) {
        MainScreenController ac = getController();
        if (ac == null) {
            return;
        }
        this.mode = mode;
        FloatingActionButton btn = activity.findViewById(R.id.fab);
        if (mode == 0) {
            ac.setEditMode(false, 0);
            btn.show();

        } else {

            ac.setEditMode(true, 0);
            HashSet<Integer> s = Selectable.selectedPositions;
            s.clear();
            s.add(pos);
            btn.hide();
        }
        notifyDataSetChanged();
    }

    @Override
    public void clearMode() {
    }

    int mode = 0;

    @Override
    public int getMode() {
        return mode;
    }

    /**
     * Adds one item for the header, so 3 cursor rows give 4 items; a closed cursor is dropped
     * here, which leaves only the header.
     */
    @Override
    public int getItemCount() {
        if (cursor != null && cursor.isClosed()) {
            cursor = null;
        }
        return (cursor == null) ? 1 : cursor.getCount() + 1; // 0 already for ad
    }

    /**
     * The header, and any row the cursor cannot move to, get id 0.
     */
    @Override
    public long getItemId(int position) {
        return position == 0
                ? 0
                : ((cursor != null && cursor.moveToPosition(position - 1)) ?
                cursor.getLong(0) : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 1 : super.getItemViewType(position);
    }
}
