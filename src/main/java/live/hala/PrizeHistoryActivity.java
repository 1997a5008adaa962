/*
 * Lists the user's past prizes. onCreate sets up a RecyclerView with a HistoryAdapter and calls
 * GetWinsReq.requestWins, then fills the adapter on the UI thread from the response. The response
 * can carry up to two entries, under the keys w1/l1/ts1 and w2/l2/ts2. Each entry with a positive
 * w becomes a HistoryItem whose type picks the icon and title. Tapping a row starts an ACTION_VIEW
 * intent when its text is an http or https URL. An empty-state text appears when neither entry is
 * present.
 */
package live.hala;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.request3.GetWinsReq;
import app.util.NavTransitions;
import app.util.Util;
import app.util.LogUtil;

import com.velbetro.sayhi.SwipeActionBarActivity;

import callback.UpdateListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class PrizeHistoryActivity extends SwipeActionBarActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prize_history);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final RecyclerView recyclerView = findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        final DividerItemDecoration deco = new DividerItemDecoration(this, RecyclerView.VERTICAL);
        recyclerView.addItemDecoration(deco);
        final HistoryAdapter adapter = new HistoryAdapter(this);
        recyclerView.setAdapter(adapter);
        final TextView emptyView = (TextView) findViewById(R.id.tv_history_empty);
        GetWinsReq.requestWins(this, new UpdateListener() {

            @Override
            public void onUpdate(final int code, final Object result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Non-zero codes are only logged; the list and the empty view keep
                            // whatever they showed before.
                            if (code == 0) {
                                boolean hasHistory = false;
                                // Cleared first, so a repeated callback cannot append duplicates;
                                // clearItems also notifies the RecyclerView.
                                adapter.clearItems();
                                final JSONObject json = (JSONObject) result;
                                // With a default of -1, a missing or non-positive w skips the
                                // entry; a missing timestamp falls back to the current time.
                                int w = json.optInt("w1", -1);
                                if (w > 0) {
                                    adapter.addItem(w, json.optString("l1", ""), json.optLong("ts1", System.currentTimeMillis()));
                                    hasHistory = true;
                                }
                                w = json.optInt("w2", -1);
                                if (w > 0) {
                                    adapter.addItem(w, json.optString("l2", ""), json.optLong("ts2", System.currentTimeMillis()));
                                    hasHistory = true;
                                }

                                // Notifies only when items were added; in the empty case
                                // clearItems has already notified.
                                if (hasHistory) {
                                    adapter.notifyDataSetChanged();
                                    emptyView.setVisibility(View.GONE);
                                } else {
                                    emptyView.setText(R.string.no_history);
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                LogUtil.logError("PrizHistry", "ERROR:" + code);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });


            }

        });

    }

    /**
     * One history row. text holds the l1 or l2 value, which openLink may treat as a link, and the
     * context is kept for string lookups in getTitle.
     */
    private static class HistoryItem {
        private final Context context;
        public final int type;
        public final String text;
        public final long ts;

        public HistoryItem(final Context context, final int type, final String text, final long ts) {
            this.context = context;
            this.type = type;
            this.text = text;
            this.ts = ts;
        }

        /**
         * Types 100, 10, 5 and 1 have their own icons; any other value, including a positive
         * unknown w, gets the fallback drawable.
         */
        public int getIconRes() {
            switch (this.type) {
                case 100:
                    return R.drawable.zbonus_iphone_plus;
                case 10:
                    return R.drawable.zbonus_10;
                case 5:
                    return R.drawable.zbonus_05;
                case 1:
                    return R.drawable.zbonus_01;
            }
            return R.drawable.zbonus_thanks;
        }

        /**
         * Covers the same four types as getIconRes and falls back to the thanks message. For
         * example, type 5 gives the reward string followed by " 5 USD".
         */
        public String getTitle() {
            switch (this.type) {
                case 100:
                    return context.getString(R.string.prize_reward_iphone);
                case 10:
                    return context.getString(R.string.prize_reward_amazon) + " 10 USD";
                case 5:
                    return context.getString(R.string.prize_reward_amazon) + " 5 USD";
                case 1:
                    return context.getString(R.string.prize_reward_amazon) + " 1 USD";
            }
            return context.getString(R.string.bonus_message_thanks);
        }
    }

    private static class HistoryViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final ImageView iconView;
        public final TextView timeView;

        private HistoryViewHolder(final View v) {
            super(v);
            titleView = (TextView) v.findViewById(android.R.id.text1);
            iconView = (ImageView) v.findViewById(android.R.id.icon);
            timeView = (TextView) v.findViewById(android.R.id.text2);
        }

        /**
         * Inflates without attaching to parent, as RecyclerView requires; parent only supplies the
         * layout params.
         */
        public static HistoryViewHolder create(final LayoutInflater layoutInflater, final ViewGroup parent) {
            final View v = layoutInflater.inflate(R.layout.sub_item_prize_history, parent, false);
            return new HistoryViewHolder(v);
        }
    }

    private static class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {
        private final Context context;
        private final LayoutInflater inflater;
        /**
         * A raw list of HistoryItem, holding at most two entries after each response.
         */
        private final ArrayList items = new ArrayList(5);

        public HistoryAdapter(final Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        private void openLink(final HistoryViewHolder holder, View v) {
            final int pos = holder.getBindingAdapterPosition();
            final String url = ((HistoryItem) items.get(pos)).text;
            if (TextUtils.isEmpty(url)) {
                return;
            }
            if (url.startsWith("http://") || url.startsWith("https://")) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            }
        }

        @Override
        public void onBindViewHolder(final HistoryViewHolder holder, final int position) {
            bindItem(holder, position);
        }

        public void addItem(final int type, final String text,
                            final long ts) {
            items.add(new HistoryItem(context, type, text, ts));
        }

        public void clearItems() {
            items.clear();
            notifyDataSetChanged();
        }

        public void bindItem(final HistoryViewHolder holder, final int position) {
            final HistoryItem item = (HistoryItem) items.get(position);
            holder.titleView.setText(item.getTitle());
            holder.iconView.setImageResource(item.getIconRes());
            holder.timeView.setText(Util.formatDateTime(context, item.ts));
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final HistoryViewHolder holder = HistoryViewHolder.create(this.inflater, parent);
            // The listener is attached once per holder and looks up the row at tap time, so a
            // recycled holder opens the item it currently shows.
            holder.itemView.setOnClickListener(v -> openLink(holder, v));
            return holder;
        }


        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up navigation finishes with the custom transition and consumes the event.
                NavTransitions.finishWithTransition(this);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
