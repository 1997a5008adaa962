/*
 * Shows user ratings in a RecyclerView and opens a rating dialog. onCreate fetches the ratings
 * from the server on ServerStub.executor only when the static rates list is null and the user is
 * logged in and online. It parses the JSON into RateItem objects, then on the UI thread stops the
 * spinner, refreshes the adapter and shows RateDialogFragment. When rates already exists, the
 * dialog opens at once with no network call. updateListener is handed to the dialog and puts any
 * RateItem delivered with type 0 at the top of the list. RateAdapter reads the shared static list
 * directly for binding, counting and clicks.
 */
package com.velbetro.sayhi;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.chat.ServerUrls;
import app.request.BaseRequest;
import app.request.LoginRequest;
import app.util.Util;

import common.customview.ItemViewHolder;

import adapter.ChildRowBinding;
import callback.UpdateListener;

import ui.BuyVipDialogs;
import ui.RateDialogFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import live.hala.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class RateListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private RateAdapter adapter;
    /**
     * Passed to every RateDialogFragment this activity opens; only update type 0 has any effect.
     */
    private UpdateListener updateListener;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Static, so it outlives this activity. Later openings in the same process reuse it; a fetch
     * that fails before any item is added sets it back to null.
     */
    private static ArrayList rates;

    /**
     * Filled from one object of the server's "d" array. stars comes from "c", userId from "h",
     * name from "n", timestamp from "ts", upCount and downCount from "c0" and "c1", and avatarUrl
     * from "img".
     */
    public static class RateItem {
        public String name;
        public String avatarUrl;
        public String title;
        public String content;
        public int stars;
        public long timestamp;
        public int upCount;
        public int downCount;
        public String userId;
    }


    @Override
    public void onRefresh() {
        // A swipe only hides the spinner and does not reload anything, because the list is fetched
        // only from onCreate while rates is null.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Called from the worker thread on a non-zero result or on any exception. The work is posted
     * to the UI thread because it touches views and the adapter.
     */
    private void onRatesFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Items parsed before a failure are kept; an empty list is dropped so the next
                // opening fetches again.
                if (rates != null && rates.isEmpty()) {
                    rates = null;
                }
                refreshLayout.setRefreshing(false);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Portrait is requested on every API level except 26 (Android 8.0).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        View v = getLayoutInflater().inflate(R.layout.rate_list, null);
        RecyclerView rV = (RecyclerView) v.findViewById(R.id.list);
        setContentView(v);
        // Setup toolbar
        Toolbar tb = v.findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        tb.setTitle(R.string.app_name);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFF689F38));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Setup adapter
        rV.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is created before any fetch; getItemCount reports 0 rows while rates is
        // null.
        adapter = new RateAdapter(this);
        rV.setAdapter(adapter);

        // Setup swipe to refresh
        refreshLayout = v.findViewById(R.id.progressbar);
        refreshLayout.setOnRefreshListener(this);
        updateListener = new UpdateListener() {
            @Override
            public void onUpdate(int type, Object data) {
                switch (type) {
                    case 0: {
                        // With no list, for example offline or after an empty failed fetch, the
                        // incoming item is dropped rather than starting a new list.
                        if (rates == null) {
                            return;
                        }
                        // The insert and the notify run together on the UI thread, where the
                        // adapter reads rates.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RateItem item = (RateItem) data;
                                // Index 0 puts the newest rating first. notifyDataSetChanged
                                // rebinds every row, which also refreshes the position tags used
                                // by onClick.
                                rates.add(0, item);
                                adapter.notifyDataSetChanged();

                            }
                        });
                    }

                }
            }
        };

        if (rates == null) {
            IMWrapper.getInstance();
            // When logged out or offline, rates stays null, no spinner or dialog is shown, and the
            // next opening tries again.
            if (!IMWrapper.isLoggedIn() || !Util.isNetworkConnected(this)) {
                return;
            }

            refreshLayout.setRefreshing(true);
            // Assigned before the fetch starts. If the fetch fails before any item is added it is
            // set back to null, so a later opening tries again.
            rates = new ArrayList();
            ServerStub.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The query is cdnUrl + "sop?gt=get_rate&s=" + the session id, followed by
                        // "&ed=" and the encoded parameters.
                        StringBuilder s = new StringBuilder(ServerUrls.cdnUrl + "sop?gt=get_rate&s=").append(BaseRequest.sessionId);
                        String lang = Locale.getDefault().getLanguage();
                        // Only the part before a "-" is kept, so "pt-BR" becomes "pt".
                        int index = lang.indexOf("-");
                        if (index != -1) {
                            lang = lang.substring(0, index);
                        }
                        // The encoded parameters are "lan=<language>&ts=0", for example
                        // "lan=en&ts=0". The ts value is always 0 here.
                        s.append("&ed=").append(LoginRequest.encodeRequest("lan=" + lang + "&ts=" + 0));
                        HttpURLConnection u = (HttpURLConnection) new URL(s.toString()).openConnection();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(u.getInputStream()));
                        // Only the first line of the response is read, so the whole JSON must
                        // arrive on one line. A missing line makes the JSONObject parse fail,
                        // which lands in the outer catch.
                        String sl = rd.readLine();
                        try {
                            rd.close();
                        } catch (Exception _ignored) {
                        }
                        JSONObject o = new JSONObject(sl);
                        // A non-zero "r" or any exception clears the spinner.
                        if (o.getInt("r") == 0) {
                            JSONArray arr = o.getJSONArray("d");
                            int len = arr.length();
                            // "c", "h", "n" and "ts" are required; a missing one throws partway
                            // through the loop. Items already added stay in rates, and
                            // onRatesFailed keeps a non-empty list. The keys "d", "t", "c0", "c1"
                            // and "img" fall back to "" or 0.
                            for (int i = 0; i < len; i++) {
                                o = arr.getJSONObject(i);
                                RateItem item = new RateItem();
                                item.stars = o.getInt("c");
                                item.content = o.has("d") ? o.getString("d") : "";
                                item.title = o.has("t") ? o.getString("t") : "";
                                item.upCount = o.has("c0") ? o.getInt("c0") : 0;
                                item.downCount = o.has("c1") ? o.getInt("c1") : 0;
                                item.userId = o.getString("h");
                                item.name = o.getString("n");
                                item.timestamp = o.getLong("ts");
                                item.avatarUrl = o.has("img") ? o.getString("img") : "";
                                // Items are added on the worker thread, and the adapter is
                                // notified only afterwards on the UI thread.
                                rates.add(item);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Any exception here is swallowed, for example committing the
                                    // dialog after the activity's state has been saved.
                                    try {
                                        refreshLayout.setRefreshing(false);
                                        adapter.notifyDataSetChanged();
                                        // The topic id comes from the "live.aha.dt" extra and
                                        // defaults to 4.
                                        int topic_id = getIntent().getIntExtra("live.aha.dt", 4);
                                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                        Fragment prev = getSupportFragmentManager().findFragmentByTag("rateDlg");
                                        // Removing an existing "rateDlg" fragment in the same
                                        // transaction keeps a single rating dialog on screen.
                                        if (prev != null) {
                                            ft.remove(prev);
                                        }
                                        // Adding the transaction to the back stack makes Back
                                        // dismiss the dialog by popping it. show() commits the
                                        // transaction.
                                        ft.addToBackStack(null);
                                        RateDialogFragment.newInstance("", ServerStub.deviceId, topic_id, updateListener).show(ft, "rateDlg");
                                    } catch (Exception ignored) {

                                    }
                                }
                            });
                        } else {
                            onRatesFailed();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onRatesFailed();
                    }
                }
            });
        } else {

            // When rates is already cached, the same dialog setup runs directly, with no fetch and
            // no spinner.
            int topic_id = getIntent().getIntExtra("live.aha.dt", 4);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("rateDlg");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            RateDialogFragment.newInstance("", ServerStub.deviceId, topic_id, updateListener).show(ft, "rateDlg");
        }

    }



    /**
     * Binds rows from the static rates list and handles taps on each row's up/down view, which it
     * registers as the click listener when the view is created.
     */
    static class RateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

        private final LayoutInflater inflater;
        private final RateListActivity activity;


        public RateAdapter(RateListActivity activity) {
            this.activity = activity;
            inflater = activity.getLayoutInflater();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            View iv_up_down;
            TextView ratings_, title_, name_, time_text;
            ImageView iv;
            {
                // The binding object was stored as the item view's tag in onCreateViewHolder, so
                // the views are not looked up again on each bind.
                ChildRowBinding bind_ = (ChildRowBinding) holder.itemView.getTag();
                iv_up_down = bind_.upDownView;
                ratings_ = bind_.ratingsView;
                title_ = bind_.titleView;
                name_ = bind_.nameView;
                time_text = bind_.timeView;
                iv = bind_.avatar;
            }

            // The adapter position is stored on the up/down view so onClick can find the matching
            // RateItem.
            iv_up_down.setTag(position);
            RateItem item = (RateItem) rates.get(position);
            name_.setText(item.name);
            StringBuilder builder = new StringBuilder();
            // Title and content are joined with a newline: "Great" and "Nice app" give
            // "Great\nNice app". An empty title leaves a leading newline before the content.
            if (item.title != null && item.title.length() > 0) {
                builder.append(item.title);
            }
            if (item.content != null && item.content.length() > 0) {
                builder.append("\n").append(item.content);
            }
            title_.setText(builder.toString());
            // The timestamp is treated as epoch milliseconds and shown with minute resolution,
            // such as "5 minutes ago".
            CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(item.timestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
            time_text.setText(relativeTime.toString());
            // For two or more stars, copies of the star icon are stacked in a LayerDrawable and
            // insets spread them side by side. With 3 stars of width w, the total is 3w. Layer 0
            // gets left 0 and right 2w, layer 1 gets left w and right w, and layer 2 gets left 2w
            // and right 0.
            if (item.stars >= 2) {
                Drawable[] lays = new Drawable[item.stars];
                for (int n = 0; n < lays.length; ++n) {
                    lays[n] = activity.getDrawable(R.drawable.icon_star);
                }
                LayerDrawable layerDrawable = new LayerDrawable(lays);
                // All layers come from the same resource, so the first layer's intrinsic width is
                // used for every star.
                int width = lays[0].getIntrinsicWidth();
                int imgTotalWidth = item.stars * width;
                for (int n = 0; n < item.stars; ++n) {

                    if (n < item.stars - 1)
                        layerDrawable.setLayerInset(n, n * width, 0, imgTotalWidth - (n + 1) * width, 0);
                    else {
                        layerDrawable.setLayerInset(n, (Math.max(n, 1)) * width, 0, 0, 0);
                    }

                }
                time_text.setCompoundDrawablesWithIntrinsicBounds(layerDrawable, null, null, null);
            } else {
                // Ratings below 2, including 0, show a single star icon.
                time_text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_star, 0, 0, 0);
            }
            // Every row shows the default avatar resource.
            iv.setImageResource(R.drawable.avatar_default);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.rate_item, parent, false);
            ItemViewHolder vh = new ItemViewHolder(v);
            ChildRowBinding bind_ = new ChildRowBinding(v);
            bind_.upDownView = v.findViewById(R.id.iv_up_down);
            bind_.upDownView.setOnClickListener(this);
            bind_.ratingsView = v.findViewById(R.id.tv_ratings);
            bind_.avatar = v.findViewById(R.id.iv);
            bind_.nameView = v.findViewById(R.id.name);
            // Time and ratings use the same tv_ratings TextView, so the relative time text and the
            // star drawable share one view.
            bind_.timeView = bind_.ratingsView;
            bind_.titleView = v.findViewById(R.id.tv_title);
            v.setTag(bind_);
            return vh;
        }

        @Override
        public void onClick(View v) {
            // The tag holds the position set in the latest onBindViewHolder.
            int index = (int) v.getTag();
            RateItem item = (RateItem) rates.get(index);
            List<String> listins = new ArrayList<String>();
            listins.add(activity.getString(R.string.rate_helpful));
            listins.add(activity.getString(R.string.rate_unhelpful));
            // Offers "helpful" and "unhelpful" choices titled with the reviewer's name. The
            // supplied listener does not act on the choice.
            BuyVipDialogs.showChoiceDialog(activity, listins, item.name, activity.getDrawable(R.drawable.avatar_default), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        }

        @Override
        public int getItemCount() {
            // rates is null before a fetch, while logged out or offline, and after a fetch fails
            // with no items.
            if (rates == null) {
                return 0;
            }
            return rates.size();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow was enabled in onCreate through setDisplayHomeAsUpEnabled.
        if (item.getItemId() == android.R.id.home) {
            finish(); // Closes the activity
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
