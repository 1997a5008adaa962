/*
 * Lists redeemable sticker packs with their crystal price and shows the user's crystal balance,
 * then runs a redeem flow that asks for an email and sends it to the server. The pack list lives
 * in a static list shared by every instance, so the adapter fetches it only once per process and
 * later screens reuse it. A row tap reads the balance from CrystalAccount, either at once or
 * through a callback, and then calls redeem. redeem checks the price, collects the email, posts
 * the request on ServerStub.executor and returns to the UI thread to show the outcome and reload
 * the balance. showRedeemDialog is a public entry for repeating a redeem from an ExchangeRecord,
 * and it reports an Object array of email and status back to its caller.
 */
package com.velbetro.sayhi.chatroom;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.crystal.CrystalAccount;
import callback.UpdateListener;
import app.request.JsonRequest;
import app.request.PagedRequest;
import app.request2.CheckInLocationRequest;
import app.request2.CreditReportRequest;
import app.request2.ReportRequest;
import app.theme.ThemeHelper;
import app.util.NavTransitions;
import app.util.Util;

import chat.model.ExchangeRecord;
import chat.model.StickerPack;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.SwipeActionBarActivity;

import common.customview.EditTextAlertBuilder;

import java.util.ArrayList;
import java.util.List;

import live.hala.R;

import org.json.JSONObject;

public class ShowExchangeActivity extends SwipeActionBarActivity implements View.OnClickListener {

    /**
     * Caches the row views of one pack item so binding does not repeat the lookups; the tint is
     * applied once per inflated row.
     */
    private static class ExchangeViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private ImageView iconView;
        private TextView crystalsText;
        private ViewGroup flagLayout;

        public ExchangeViewHolder(View v) {
            super(v);
            nameText = (TextView) v.findViewById(R.id.tv_item);
            iconView = (ImageView) v.findViewById(R.id.iv);
            crystalsText = (TextView) v.findViewById(R.id.tv_crystals);
            flagLayout = (ViewGroup)v.findViewById(R.id.layout_flag);
            ThemeHelper.applyViewTint(v);
        }
    }

    private ExchangeAdapter exchangeAdapter;

    /**
     * Static, so it outlives any single activity: once filled, new adapters see it non-empty and
     * skip the network fetch. It is written only on the UI thread, inside the fetch callback.
     */
    private static final List exchangeItems = new ArrayList();


    private TextView crystalsText;
    private TextView crystalsRedeemedText;

    @Override
    public void onClick(View v) {
        // The history button shares this listener with the rows, so it must be handled before the
        // tag cast, because only rows carry an Integer position tag.
        if (v.getId() == R.id.bt_exchange_history) {
            startActivity(new Intent(this, ShowExchangeHistoryActivity.class));
            return;
        }
        // The tag is the adapter position that bindView stored, used here as an index into the
        // shared pack list.
        final StickerPack pack = (StickerPack) exchangeItems.get((Integer) v.getTag());
        // A non-null return is used at once; otherwise a cancelable waiting dialog is shown, and
        // this listener dismisses it and calls redeem only when what is 0.
        long[] credit = CrystalAccount.getInstance(this).getCrystals(this, new UpdateListener() {

            @Override
            public void onUpdate(int what, Object obj) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatDataHelper.dismissWaitingDialog();
                        if (what == 0) {
                            redeem(ShowExchangeActivity.this, (long[]) obj, pack);
                        }
                    }
                });
            }
        });
        if (credit != null) {
            redeem(this, credit, pack);
        } else {
            ChatDataHelper.showCancelableWaitingDialog(this, R.string.please_wait, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
        }
    }

    private static void onEmailConfirmed(final EditTextAlertBuilder builder, final Activity activity, final ExchangeRecord record, final UpdateListener listener, DialogInterface dialog, int which) {
        final String email = builder.inputView
                .getText()
                .toString()
                .replace(" ", "");

        if (!Util.isValidEmail(email)) {
            Util.showLongToastRes(activity, R.string.error_invalid_email);
            return;
        }
        ServerStub.executor.execute(() -> sendRedeemRequest(email, record, activity, listener));
    }

    /**
     * Sends the email with the record's key. Only when execute returns 0 is "st" read from the
     * response and the result posted to the UI thread; any other code becomes an error toast, and
     * exceptions such as a missing "st" are only printed.
     */
    private static void sendRedeemRequest(String email, ExchangeRecord record, Activity activity, UpdateListener listener) {
        try {
            JsonRequest r = new ReportRequest(email, record.key);
            final int er = r.execute();
            if (er == 0) {
                final int st = r.json.getInt("st");//1:复兑成功 2:系统审核中
                activity.runOnUiThread(() -> onExchangeResult(st, activity, listener, er, email));
            } else {
                Util.showLongToast(activity, "ERROR:" + er);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Status 1 shows the succeeded toast and any other value the request-sent toast. The listener
     * then receives er, which is always 0 on this path, and an Object array of email and status
     * that ShowExchangeHistoryActivity unpacks by index.
     */
    private static void onExchangeResult(final int st, final Activity activity, final UpdateListener listener, final int er, final String email) {


        try {
            if (st == 1) {
                Util.showLongToastRes(activity, R.string.show_redeem_succeed_time);
            } else {
                Util.showLongToastRes(activity, R.string.show_apply_request_sent);
            }
            listener.onUpdate(er, new Object[]{email, st});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Prefills the field with record.extra so a repeat redeem starts from the email stored on that
     * record. The input type combines plain text, no suggestions and email variation to get an
     * email keyboard without autocorrect.
     */
    public static void showRedeemDialog(final Activity activity, final ExchangeRecord record, final UpdateListener listener) {
        final EditTextAlertBuilder builder = new EditTextAlertBuilder(activity, 1, activity.getString(R.string.email));
        builder.setTitle(R.string.show_redeem_email_title);
        builder.inputView.setInputType(EditorInfo.TYPE_CLASS_TEXT
                | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        builder.inputView.setText(record.extra);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> onEmailConfirmed(builder, activity, record, listener, dialog, which))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();
    }

    /**
     * credit[0] is the spendable balance and the pack's count is its price. For example, a balance
     * of 50 against a price of 80 shows the not-enough toast with "80" and returns before any
     * dialog opens.
     */
    public static void redeem(final Activity activity, final long[] credit, final StickerPack pack) {
        final long balance = credit[0];
        int price;
        price = pack.getCount();

        if (balance < price) {
            Util.showLongToast(activity, activity.getString(R.string.show_error_crystals_not_enough,
                    String.valueOf(price)));
            return;
        }
        final EditTextAlertBuilder builder = new EditTextAlertBuilder(activity, 1, activity.getString(R.string.email));

        builder.setTitle(R.string.show_redeem_email_title);
        builder.setSubTitle(pack.getName());
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unlike onEmailConfirmed, spaces are kept here, so an address that contains a
                // space fails validation.
                final String email = builder.inputView.getText().toString();
                if (!Util.isValidEmail(email)) {
                    Util.showLongToastRes(activity, R.string.error_invalid_email);
                    return;
                }
                ServerStub.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JsonRequest r = new CreditReportRequest(pack.getId(), balance, email);
                            int er = r.execute();
                            // On 206 the server's k and l are written into CrystalAccount and the
                            // same request is sent once more. The result of that second call then
                            // goes through the checks below, so a second 206 ends in the error
                            // toast.
                            if (er == 206) {
                                long k = r.json.getLong("k");
                                long l = r.json.getLong("l");
                                CrystalAccount.getInstance(activity).setCrystals(k, l);
                                // 尝试再次购买
                                r = new CreditReportRequest(pack.getId(), balance, email);
                                er = r.execute();

                            }
                            // The new k and l are stored in CrystalAccount before the UI callback
                            // runs, so loadCrystals reads the updated values rather than stale
                            // ones.
                            if (er == 0) {
                                long k = r.json.getLong("k");
                                long l = r.json.getLong("l");
                                CrystalAccount.getInstance(activity).setCrystals(k, l);
                                JSONObject json = r.json;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            int st = json.getInt("st");//1:复兑成功 2:系统审核中
                                            // Status 1 and 2 each show a toast and any other value
                                            // shows none; the balance reloads only when the caller
                                            // is this activity.
                                            if (st == 1) {
                                                Util.showLongToastRes(activity, R.string.show_redeem_succeed_time);
                                            } else if (st == 2) {
                                                Util.showLongToastRes(activity, R.string.show_apply_request_sent);
                                            }
                                            if (activity instanceof ShowExchangeActivity) {
                                                ((ShowExchangeActivity) activity).loadCrystals();
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                            } else {
                                Util.showLongToast(activity, "ERROR:" + er);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme helper inflates the layout, so the views looked up below must exist in
        // show_exchange.
        ThemeHelper.inflateThemed(this, R.layout.show_exchange);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.redeem);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.crystal_small);
        RecyclerView listView = (RecyclerView) findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        // Creating the adapter starts the one-time pack fetch when the shared list is empty.
        listView.setAdapter(exchangeAdapter = new ExchangeAdapter(this));
        Button exButton = (Button) findViewById(R.id.bt_exchange_history);
        ThemeHelper.applyDimBackground(exButton);

        exButton.setOnClickListener(this);
        ChatDataHelper.slideView(this, exButton, true);

        crystalsText = (TextView) findViewById(R.id.tv_crystals);
        crystalsRedeemedText = (TextView) findViewById(R.id.tv_crystals_redeemed);
        // Runs after both balance views are assigned, because it may write to them at once.
        loadCrystals();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.show_exchange, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            NavTransitions.finishWithTransition(this);
            return true;
        }
        if (id == R.id.action_help) {
            ChatDataHelper.openSafetyTips(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the shared pack list to rows. Its constructor is where the list is first loaded.
     */
    private class ExchangeAdapter extends RecyclerView.Adapter {


        private final Activity activity;
        private final LayoutInflater inflater;

        /**
         * Passed to the image and thumbnail loaders; a what of 0 re-binds every row on the UI
         * thread so late-arriving images appear.
         */
        private UpdateListener listener = new UpdateListener() {
            @Override
            public void onUpdate(int what, Object obj) {
                if (what == 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ExchangeAdapter.this.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.fillInStackTrace();
                            }
                        }
                    });
                }
            }
        };

        public ExchangeAdapter(Activity context) {
            this.activity = context;
            inflater = activity.getLayoutInflater();

            // A list that is already filled, or a missing network or server connection, stops the
            // fetch; the last two also show a toast. In that case the list stays empty until a
            // later adapter retries.
            if (exchangeItems.size() > 0) {
                return;
            }
            if (!Util.isNetworkConnected(context)) {
                Util.showLongToastRes(context, R.string.error_network_not_available);
                return;
            }
            if (!ServerStub.isConnected()) {
                Util.showLongToastRes(context, R.string.error_not_connected);
                return;
            }
            ServerStub.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        PagedRequest rq = new CheckInLocationRequest(activity);
                        int er = rq.execute();
                        if (er == 0) {
                            final List items = rq.getItems();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Adds only when the list is still empty, so two fetches
                                        // that overlap, for example after a quick re-creation,
                                        // cannot add the packs twice.
                                        if (exchangeItems.isEmpty()) {
                                            exchangeItems.addAll(items);
                                        }
                                        ExchangeAdapter.this.notifyDataSetChanged();
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }


        @Override
        public long getItemId(int position) {
            // Every row reports the same id of 0.
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindView((ExchangeViewHolder) holder, position);
        }


        public void bindView(ExchangeViewHolder holder, int position) {
            // This position tag is what the shared onClick reads to find the pack.
            holder.itemView.setTag(position);
            final StickerPack pack = (StickerPack) exchangeItems.get(position);
            holder.nameText.setText(pack.getName());


            final ImageView praction = holder.iconView;

            // Both the icon and the thumbnail strip load asynchronously and use the adapter
            // listener to trigger a redraw when they are ready.
            StickerPack.loadImage(activity, pack.link, praction, listener);


            holder.crystalsText.setText(String.valueOf(pack.getCount()));
            pack.loadThumbs(activity, holder.flagLayout, listener);

        }

        @Override
        public ExchangeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.show_sub_exchange_item, parent, false);
            ExchangeViewHolder vh = new ExchangeViewHolder(v);
            // Rows use the activity as their click listener, so clicks go to the activity's
            // onClick through the position tag.
            v.setOnClickListener(ShowExchangeActivity.this);
            return vh;
        }

        @Override
        public int getItemCount() {
            return exchangeItems.size();
        }
    }

    /**
     * Uses a cached balance at once when getCrystals returns one, and otherwise waits for the
     * callback. Both paths format the same way: a[0] is the balance wrapped in three big tags, and
     * a[1] is the earned count wrapped in one. The callback ignores any what other than 0 and does
     * its view updates on the UI thread.
     */
    private void loadCrystals() {
        long[] ndumi = CrystalAccount.getInstance(this)
                .getCrystals(this, new UpdateListener() {
                    @Override
                    public void onUpdate(int what, final Object obj) {
                        if (what != 0) {
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    long[] a = (long[]) obj;
                                    crystalsText.setText(Html.fromHtml(getString(R.string.show_crystals_count,
                                            "<big><big><big>" + a[0] + "</big></big></big>")));

                                    crystalsRedeemedText.setText(Html.fromHtml(getString(R.string.show_crystals_earned_count,
                                            "<big>" + a[1] + "</big>")));
                                } catch (Exception e) {

                                }
                            }
                        });
                    }
                });
        if (ndumi != null) {
            crystalsText.setText(Html.fromHtml(getString(R.string.show_crystals_count,
                    "<big><big><big>" + ndumi[0] + "</big></big></big>")));

            crystalsRedeemedText.setText(Html.fromHtml(getString(R.string.show_crystals_earned_count,
                    "<big>" + ndumi[1] + "</big>")));
        }
    }
}
