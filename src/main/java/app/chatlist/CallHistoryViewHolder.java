/*
 * Holds the views of one call-history row and turns taps into actions. Tapping the type icon opens
 * the caller's profile with a video flag. A plain tap opens the profile or, in edit mode, toggles
 * selection, and a long press enters edit mode. Adapter positions are shifted down by one to skip
 * the header, giving the cursor row that is also the key in Selectable.selectedPositions.
 */
package app.chatlist;

import android.app.Activity;
import android.database.Cursor;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;

import adapters.Selectable;

import chat.model.Buddy;

import live.hala.R;

import app.util.NavTransitions;

class CallHistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {


    private CallHistoryAdapter adapter;
    private Activity activity;
    public ImageView icon, typeIcon;

    public TextView dateView, nameView;
    public View removeButton;
    public Object tag = null;

    /**
     * Used for the header row only; all view fields stay null.
     */
    public CallHistoryViewHolder(View itemView) {
        super(itemView);
    }


    /**
     * The type icon gets the same listener as the whole row, and onClick tells them apart by view
     * id.
     */
    public CallHistoryViewHolder(Activity activity, CallHistoryAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        this.activity = activity;

        icon = itemView.findViewById(R.id.iv);
        dateView = itemView.findViewById(R.id.tv_date);
        typeIcon = itemView.findViewById(R.id.iv_audio_video);
        nameView = itemView.findViewById(R.id.tv_name);
        removeButton = itemView.findViewById(R.id.bt_remove);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        typeIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // NO_POSITION stops the click; after the header shift, adapter position 1 becomes cursor
        // row 0.
        int position = getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        position--;

        final int id = v.getId();
        if (id == R.id.iv_audio_video) {
            adapter.getCursor().moveToPosition(position);
            String hino = adapter.getCursor().getString(1);
            boolean isVideo = (adapter.getCursor().getInt(5) == 1);

            Buddy buddy = IMWrapper.getBuddyByHiNo(activity, hino);
            if (buddy != null) {
                ChatDataHelper.openProfileIfFriend(activity, buddy, isVideo);
            }
            return;

        }

        // In edit mode a tap toggles this row in the shared selection and rebinds so its remove
        // marker updates.
        if (adapter.getMode() != 0) {

            if (Selectable.selectedPositions.contains(position)) {
                Selectable.selectedPositions.remove(position);
            } else {
                Selectable.selectedPositions.add(position);
            }
            adapter.notifyDataSetChanged();
            return;
        }
        Cursor cls = adapter.getCursor();
        cls.moveToPosition(position);
        String hino = cls.getString(1);
        NavTransitions.openProfileWithLookup(activity, hino, 4);
    }


    @Override
    public boolean onLongClick(View v) {

        Vibrator vibrator = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
        // Pattern {100, 80} with repeat -1 waits 100 ms, then vibrates once for 80 ms.
        vibrator.vibrate(new long[]{100, 80}, -1);

        int position = getBindingAdapterPosition() - 1;
        // From normal mode, setMode makes this row the only selection; in edit mode the press
        // toggles it like a tap.
        if (adapter.getMode() == 0) {
            adapter.setMode(1, position);
        } else {
            if (Selectable.selectedPositions.contains(position)) {
                Selectable.selectedPositions.remove(position);
            } else {
                Selectable.selectedPositions.add(position);
            }

        }
        adapter.notifyDataSetChanged();

        return true;
    }
}
