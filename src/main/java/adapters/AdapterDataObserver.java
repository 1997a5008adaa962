package adapters;

import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Registered on an adapter's cursor: any change or invalidation of the cursor redraws the list.
 */
public class AdapterDataObserver extends DataSetObserver {
    private final RecyclerView.Adapter adapter;

    public AdapterDataObserver(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
        adapter.notifyDataSetChanged();
    }
}
