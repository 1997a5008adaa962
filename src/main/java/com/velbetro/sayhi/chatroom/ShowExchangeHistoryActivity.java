/*
 * Shows the user's redeem history as a list that loads in pages and lets a record's redeem be
 * repeated. fetchHistory requests a page at an offset equal to the number of records already
 * loaded on ServerStub.executor, then appends it on the UI thread, and a scroll that reaches the
 * last row asks for the next page. The loading flag keeps only one fetch in flight, and
 * historyList stays null until the first non-empty page arrives. Tapping a row opens a confirm
 * dialog that hands the record to ShowExchangeActivity.showRedeemDialog. The Object array that
 * comes back updates that record in place and redraws the list.
 */
package com.velbetro.sayhi.chatroom;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import callback.UpdateListener;
import app.request.PagedRequest;
import app.request2.EventHistoryRequest;
import app.theme.ThemeHelper;
import app.util.NavTransitions;

import chat.model.ExchangeRecord;
import chat.model.StickerPack;

import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.SwipeActionBarActivity;

import common.customview.MessageAlertBuilder;

import java.util.List;

import live.hala.R;

public class ShowExchangeHistoryActivity extends SwipeActionBarActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Reads rows straight from the activity's historyList and handles row taps itself.
     */
    private class HistoryAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        private final Activity activity;
        private final LayoutInflater inflater;

        /**
         * Given to the image loader; a what of 0 redraws all rows on the UI thread once an icon
         * arrives.
         */
        private UpdateListener listener = new UpdateListener() {
            @Override
            public void onUpdate(int what, Object obj) {
                if (what == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                HistoryAdapter.this.notifyDataSetChanged();
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            }
        };

        public HistoryAdapter(Activity context) {
            this.activity = context;
            inflater = activity.getLayoutInflater();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindView((HistoryViewHolder) holder, position);
        }

        public void bindView(HistoryViewHolder holder, int position) {
            ExchangeRecord record = (ExchangeRecord) historyList.get(position);
            // The position tag is what onClick uses to find the record again.
            holder.itemView.setTag(position);

            holder.emailText.setText(record.extra);
            holder.itemText.setText(record.title);

            StickerPack.loadImage(activity, record.link, holder.iconView, listener);


            // record.timestamp is passed to DateUtils, which expects milliseconds since the epoch,
            // formatted with abbreviated month and weekday names.
            holder.timeText.setText(DateUtils.formatDateTime(activity, record.timestamp, DateUtils.FORMAT_ABBREV_ALL));
            holder.statusText.setText(record.getStatusText(activity));
            holder.crystalsText.setText(String.valueOf(record.durationDays));

            holder.orderIdText.setText("ID:" + record.key);

        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.show_exchange_history_item, parent, false);
            HistoryViewHolder vh = new HistoryViewHolder(v);
            v.setOnClickListener(this);
            return vh;
        }

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            final ExchangeRecord record = (ExchangeRecord) historyList.get(position);

            // The positive button's label is taken from index 3 of a shared string array, so the
            // array must have at least four entries.
            String[] menuText = activity.getResources().getStringArray(R.array.message_text_long_click_plus);
            String delText = menuText[3];
            MessageAlertBuilder builder = new MessageAlertBuilder(activity, 1);
            builder.setTitle(R.string.redeem)
                    .setMessage(record.title)
                    .setPositiveButton(delText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ShowExchangeActivity.showRedeemDialog(ShowExchangeHistoryActivity.this, record,
                                    new UpdateListener() {
                                        @Override
                                        public void onUpdate(int what, Object obj) {
                                            // result[0] is the email and result[1] the status, in
                                            // the order onExchangeResult builds them. The record
                                            // is changed in place and its timestamp set to now, so
                                            // after the redraw the row shows the new email, status
                                            // and time without a refetch.
                                            if (what == 0) {
                                                try {
                                                    Object[] result = (Object[]) obj;
                                                    String email = (String) result[0];
                                                    int st = (Integer) result[1];
                                                    record.extra = email;
                                                    record.state = st;
                                                    record.timestamp = System.currentTimeMillis();
                                                    notifyDataSetChanged();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                        }
                                    });
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }

        @Override
        public int getItemCount() {
            // Returns 0 while historyList is null, that is, before the first page arrives.
            return historyList == null ? 0 : historyList.size();
        }
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView itemText;
        TextView emailText;
        TextView timeText;
        TextView statusText;
        TextView crystalsText;
        TextView orderIdText;

        HistoryViewHolder(View v) {
            super(v);
            iconView = (ImageView) v.findViewById(R.id.iv);
            itemText = (TextView) v.findViewById(R.id.tv_item);
            emailText = (TextView) v.findViewById(R.id.tv_email);
            timeText = (TextView) v.findViewById(R.id.tv_time);
            statusText = (TextView) v.findViewById(R.id.tv_status);
            crystalsText = (TextView) v.findViewById(R.id.tv_crystals);
            orderIdText = (TextView) v.findViewById(R.id.tv_order_id);
            ThemeHelper.applyViewTint(v);
        }

    }

    private HistoryAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Guards fetchHistory so only one request runs at a time; it is set before the background task
     * and cleared only after a non-empty page has been merged.
     */
    private boolean loading = false;
    /**
     * Null until the first non-empty page. It then holds the list object returned by that first
     * request, and later pages are appended to it.
     */
    private List historyList;
    private LinearLayoutManager layoutManager;
    private UpdateListener loadListener = new UpdateListener() {
        @Override
        public void onUpdate(int what, Object obj) {
            if (what == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.inflateThemed(this, R.layout.show_exchange_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.crystal_small);
        getSupportActionBar().setTitle(R.string.redeem_history);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.progressbar);
        refreshLayout.setOnRefreshListener(this);

        RecyclerView listView = (RecyclerView) findViewById(R.id.list);
        listView.setLayoutManager(layoutManager = new LinearLayoutManager(this));

        adapter = new HistoryAdapter(this);
        listView.setAdapter(adapter);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                int lastPosition = layoutManager.findLastVisibleItemPosition();
                // Fires on every scroll state change while the last visible row is the final one.
                // With 20 rows, position 19 is at least 19, so a page at offset 20 is requested.
                // An empty list also passes, since the position is -1 and so is the count minus
                // one.
                if (lastPosition >= adapter.getItemCount() - 1) {
                    fetchHistory(true, loadListener);
                }
            }
        });
        fetchHistory(false, loadListener);

    }

    private void fetchHistory(final boolean loadMore, final UpdateListener listener) {
        if (loading) {
            return;
        }
        // When records are already loaded and this is not a load-more call, the list is only
        // redrawn and no request is sent.
        if (historyList != null && !loadMore) {
            listener.onUpdate(0, null);

            return;
        }
        loading = true;
        refreshLayout.setRefreshing(true);
        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The offset is the number of records already held, so each request continues
                    // after the last loaded row; it is read on the background thread before the
                    // new page is merged.
                    int offset = historyList == null ? 0 : historyList.size();

                    PagedRequest rq = new EventHistoryRequest(offset);
                    if (rq.execute() == 0) {
                        final List newList = rq.getItems();
                        // Only a non-empty page is merged and clears loading. An empty page, a
                        // non-zero result or an exception leaves loading set, so any later call
                        // returns at once.
                        if (newList != null && newList.size() > 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (historyList == null) {
                                            historyList = newList;
                                        } else {
                                            historyList.addAll(newList);
                                        }
                                        listener.onUpdate(0, null);
                                        loading = false;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                    // Posted after the merge, so on the UI thread the spinner stops after the new
                    // rows are added.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                refreshLayout.setRefreshing(false);
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            NavTransitions.finishWithTransition(this);
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh only hides the spinner; no request is made and the list is not
        // reloaded.
        refreshLayout.setRefreshing(false);
    }
}
