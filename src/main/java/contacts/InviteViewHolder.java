package contacts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import live.hala.R;

/**
 * A phone-book row: the contact's avatar, name and second line, its check box and its
 * invite or add button.
 */
public class InviteViewHolder extends RecyclerView.ViewHolder {
    public final ImageView avatar;
    public final TextView title;
    public final TextView subtitle;
    public final View checkBox;
    public final TextView actionButton;

    public InviteViewHolder(View itemView) {
        super(itemView);
        avatar = itemView.findViewById(android.R.id.icon);
        title = itemView.findViewById(android.R.id.text1);
        subtitle = itemView.findViewById(android.R.id.text2);
        checkBox = itemView.findViewById(android.R.id.checkbox);
        actionButton = itemView.findViewById(R.id.bt_action);
    }
}
