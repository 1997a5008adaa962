package app.chatlist;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of an eight-picture row in a chat (filled by ChatCursorAdapter from sub_items_picture_8):
 * the time header, the title and the pictures, four per row.
 */
public class PictureViewHolder {
    public TextView timeView;
    public TextView titleView;
    public ImageView[] imageViews;
}
