package adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Views of one list row. Chat, contact and block rows are filled by
 * ChatListBinder.createRowHolder; rating rows by RateListActivity.
 */
public class ChildRowBinding extends RecyclerView.ViewHolder {
    public ImageView avatar;
    public View removeView;
    public TextView nameView;
    public TextView previewView;
    public TextView lastSeenView;
    public ImageView unreadView;

    public View upDownView;
    public TextView ratingsView;
    public TextView titleView;
    public TextView timeView;

    public ChildRowBinding(View itemView) {
        super(itemView);
    }
}
