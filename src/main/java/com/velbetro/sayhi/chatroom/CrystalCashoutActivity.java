/*
 * Lists withdrawal options and sends a withdrawal request for the row the user taps. Building the
 * adapter fetches the option list and a saved email. Its callback stores both and refreshes the
 * list on the UI thread. A tap checks that the list exists and that the item's crystal cost does
 * not exceed ServerStub.getLastCode(). It then opens a dialog asking for an email, and a valid
 * entry is kept in email and sent with the item's key.
 */
package com.velbetro.sayhi.chatroom;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.request2.WithdrawItemsRequest;
import app.request2.WithdrawRequest;

import app.theme.ThemeHelper;

import chat.model.PurchaseItem;

import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.SwipeActionBarActivity;

import common.customview.BannerEditAlertBuilder;

import androidx.recyclerview.widget.DividerItemDecoration;
import callback.UpdateListener;

import androidx.core.util.Pair;

import java.util.List;

import live.hala.R;

import app.util.NavTransitions;
import app.util.Util;

public class CrystalCashoutActivity extends SwipeActionBarActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        ThemeHelper.inflateThemed(this, R.layout.activity_crystal_cashout);

        
        RecyclerView cashList = (RecyclerView) findViewById(R.id.list);
        // 1 is DividerItemDecoration's vertical orientation, which matches the vertical
        // LinearLayoutManager.
        cashList.addItemDecoration(new DividerItemDecoration(this, 1));
        cashList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is kept in a field because each view holder reads the item list through it
        // when clicked.
        cashList.setAdapter(adapter = new CashoutAdapter(this));
        
        CrystalActivity.loadImage(this, true, "crystal_big", (ImageView)findViewById(R.id.iv));
        
        ((TextView)findViewById(R.id.tv_crystals_left)).setText(String.valueOf(ServerStub.getLastCode()));
    }    
    
    private CashoutAdapter adapter;
    /**
     * Set from the fetched pair, then replaced by each valid email the user confirms. It pre-fills
     * the dialog, which shows an empty string while this is null.
     */
    private String email;
    
    
    
    class CashoutAdapter extends RecyclerView.Adapter<CashoutViewHolder> {
        
        private final LayoutInflater inflater;
        private final Activity activity;
        
        CashoutAdapter(Activity a) {
            activity = a;
            inflater = a.getLayoutInflater();  
            
            // The request starts as soon as the adapter is built. Until a success callback
            // arrives, getItemCount returns 0 and the list is empty.
            WithdrawItemsRequest.fetchWithdrawItems(activity, new UpdateListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onUpdate(int responseCode, Object object) {
                    if (responseCode != 0) {
                        return;
                    }
                    // The payload is a pair of saved email and item list. Both fields are assigned
                    // on the callback's thread, and only the refresh moves to the UI thread.
                    final Pair pair = (Pair) object;
                    email = (String) pair.first;
                    items = (List<PurchaseItem>) pair.second;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                notifyDataSetChanged();
                            }
                            catch (Exception e) {
                               e.printStackTrace(); 
                            }
                        }});
                }});
            
        }
        
        /**
         * Stays null until the fetch succeeds. getItemCount and the click handler both treat null
         * as no data.
         */
        private List<PurchaseItem> items = null;
        
        @Override
        public void onBindViewHolder(CashoutViewHolder holder, int position) {
           bindItem(holder, position);
        }
        
        public void bindItem(CashoutViewHolder holder, int position) {
            
            // getItemCount bounds position to the current list size.
            final PurchaseItem item = items.get(position);
            holder.crystalsView.setText(String.valueOf(item.crystalCost));
            holder.amountView.setText(item.getPriceText());
        }
        

        @Override
        public CashoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = inflater.inflate(R.layout.sub_cashout_item, parent, false);
            final CashoutViewHolder vh = new CashoutViewHolder(activity, v);
            // The holder is also the row's click listener, so a tap reaches its onClick with the
            // holder's own position.
            v.setOnClickListener(vh);
            return vh;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0:items.size();
        }}
    
    private class CashoutViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView crystalsView;
        final TextView amountView;
        final Activity activity;
        
        
        CashoutViewHolder(Activity a, View v) {
            super(v);
            activity = a;
            
            crystalsView = (TextView) v.findViewById(R.id.tv_crystals);
            amountView = (TextView) v.findViewById(R.id.tv_cash_amount);
            
        }
        
        @Override
        public void onClick(View view) {
            // The position is looked up in the adapter's current list, which is read fresh on
            // every tap.
            int position = getBindingAdapterPosition();
            final List<PurchaseItem> products = adapter.items;
            // Null means the list fetch has not succeeded, so the tap cannot be matched to an
            // item.
            if (products == null) {
                Util.showLongToastRes(activity, R.string.error_try_later);
                return;
            }
            final PurchaseItem item = products.get(position);
            // For example, an item costing 500 when getLastCode returns 300 shows the not-enough
            // message with 500, and no dialog opens.
            if(item.crystalCost > ServerStub.getLastCode()) {
                Util.showLongToast(activity, activity.getString(R.string.show_error_crystals_not_enough, String.valueOf(item.crystalCost)));
                return;
            }
            
            final AlertDialog dialog = (new BannerEditAlertBuilder(activity, 1))
                    .setIconRes(R.drawable.img_points_big)
                    .setBannerRes(R.drawable.alert_dialog_banner_bkg, R.drawable.alert_dialog_banner_img)
                    .setHintRes(R.string.input_paypal_email)
                    .setTitle(R.string.redeem_cash_out)
                    .setMessage(email == null ? "":email)
                    .show();
            
            
            // The button is looked up on the shown dialog, and setting its listener replaces any
            // listener the builder put on it.
            final Button okButton = (Button) dialog.findViewById(R.id.bt_action);

            okButton.setText(R.string.ok);
            
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EditText et = (EditText) dialog.findViewById(R.id.et);
                    String enteredEmail = et.getText().toString().toLowerCase().trim();


                    // An empty entry returns with no message and leaves the dialog open.
                    if (enteredEmail.length() <= 0) {
                        return;
                    }
                    
                    // An invalid address also leaves the dialog open so the user can correct it.
                    if (!Util.isValidEmail(enteredEmail)) {
                        Util.showLongToastRes(activity, R.string.error_invalid_email);
                        return;
                    }
                    
                    email = enteredEmail;
                    
                    
                    // The request is sent and the dialog is dismissed straight away, without
                    // waiting for the response. The outcome appears later only as a toast.
                    WithdrawRequest.requestWithdraw(activity, item.key, email, new UpdateListener() {
                            @Override
                            public void onUpdate(int responseCode ,Object object) {
                                // Code 0 is success. 19235 and 103 each map to their own network
                                // message, and every other code asks the user to contact support.
                                if (responseCode == 0) {
                                    Util.showLongToastRes(activity, R.string.action_succeed);
                                    return;
                                }
                                
                                if (responseCode == 19235) {
                                    Util.showLongToastRes(activity, R.string.error_network_not_available);
                                    return;
                                }
                                
                                if (responseCode == 103) {
                                    Util.showLongToastRes(activity, R.string.error_not_connected);
                                    return;
                                }
                                
                                Util.showLongToastRes(activity, R.string.contact_support);
                            }});
                   
                    
                    try {
                        dialog.dismiss();
                    }
                    catch (Exception ign) {}
                }});
        }
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavTransitions.finishWithTransition(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
}
