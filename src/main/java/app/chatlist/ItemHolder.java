package app.chatlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of a prompt row in a chat (filled by ChatCursorAdapter, bound by PromptItem). tag is the
 * row position; an image load that finishes after the row was reused sees another tag.
 */
public class ItemHolder {
    public TextView timeView;
    public TextView textView;
    public ImageView imageView;
    public TextView titleView;
    public TextView subtitleView;
    public View bottomLayout;
    public TextView bottomText;
    public int tag;
}
