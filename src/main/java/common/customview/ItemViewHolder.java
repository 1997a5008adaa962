/*
 * RecyclerView view holder for one item view, with a public tag field for attaching any object.
 */
package common.customview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public Object tag;
    public ItemViewHolder(View view) {
        super(view);
    }
}
