/*
 * Shows a two-column grid of GIF images for a query passed in the intent extra "live.aha.dt".
 * Result lists live in a static map keyed by that query, so they outlive the activity, and
 * reopening a cached query sends no request. onCreate starts GiphySearchReq.searchAsync only on a
 * cache miss. loadCallback merges results into the map on the UI thread and refreshes the adapter,
 * which reads its count and items directly from the map.
 */
package live.hala;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbetro.sayhi.SwipeActionBarActivity;

import app.chat.RequestManagers;
import app.request3.GiphySearchReq;

import callback.UpdateListener;

import java.util.HashMap;
import java.util.List;

import chat.model.GifItem;

@SuppressWarnings("unchecked")
public class GifQueryListActivity extends SwipeActionBarActivity {

    /**
     * Shared by every instance; lists stored here are appended to by later results and never
     * trimmed.
     */
    private static HashMap gifCache = new HashMap();
    private GifListAdapter adapter;
    private String dataId;

    /**
     * Static accessors let other code in the package reach instance state.
     */
    static String getDataId(GifQueryListActivity instance) {
        return instance.dataId;
    }

    static GifListAdapter getAdapter(GifQueryListActivity instance) {
        return instance.adapter;
    }

    static HashMap getGifCache() {
        return gifCache;
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_query_list);
        final RecyclerView rvList = (RecyclerView) findViewById(R.id.list);
        rvList.setLayoutManager(new GridLayoutManager(this, 2));
        this.adapter = new GifListAdapter();
        rvList.setAdapter(adapter);
        // The callback and the adapter both key the cache by dataId. A missing extra gives a null
        // key, which HashMap accepts.
        this.dataId = getIntent().getStringExtra("live.aha.dt");
        if (!gifCache.containsKey(dataId)) {
            GiphySearchReq.searchAsync(GifQueryListActivity.this, dataId, 0, loadCallback);
        }
    }


    private final UpdateListener loadCallback = new UpdateListener() {
        @Override
        public void onUpdate(int i, Object object) {
            // Only code 0 with a non-empty list is applied; other codes and empty results leave
            // the grid as it was.
            if (i == 0) {
                final List<GifItem> list = (List<GifItem>) object;
                if (list != null && list.size() != 0) {
                    // Updating the map on the UI thread keeps it changing on the same thread the
                    // adapter reads it from.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A later result for the same query is appended to the existing
                                // list. The first list received is stored as the map value itself.
                                if (gifCache.containsKey(dataId)) {
                                    ((List<GifItem>) gifCache.get(dataId)).addAll(list);
                                } else {
                                    gifCache.put(dataId, list);
                                }
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    };

    class GifListAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater = getLayoutInflater();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The item layout's root view is cast to ImageView in onBindViewHolder, so the layout
            // root must be one.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.gif_query_item, parent, false)) {
            };
        }

        @Override
        public int getItemCount() {
            // The count is zero until results for dataId arrive, so binding only happens once a
            // list exists.
            return gifCache.containsKey(dataId) ? ((List<?>) gifCache.get(dataId)).size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final String url = ((List<GifItem>) gifCache.get(dataId)).get(position).url;
            final Uri uri = Uri.parse(url);
            // RequestManagers loads the item's URL into the cell, bound to this activity.
            RequestManagers.with(GifQueryListActivity.this).load(uri).into((ImageView) holder.itemView);
        }
    }
}
