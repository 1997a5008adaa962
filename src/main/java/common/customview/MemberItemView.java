package common.customview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of one row of the group member list.
 */
public class MemberItemView extends RecyclerView.ViewHolder {

    public MemberItemView(View itemView) {
        super(itemView);
    }
}
