/*
 * Static entry points for two dialogs. show attaches a full-screen VIP purchase fragment to the
 * activity's fragment manager under the tag buyVipDlg, and showChoiceDialog builds a list dialog
 * from string items through MessageAlertBuilder. The fragment inflates its layout through the
 * DialogFragment constructor, wires its buttons once the view exists, and sizes its window in
 * onStart.
 */
package ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import common.customview.MessageAlertBuilder;

import java.util.List;

import live.hala.R;

import app.util.BillingWrap;

public abstract class BuyVipDialogs {
    public static void show(FragmentActivity activity) {
        BuyVipFragment f = new BuyVipFragment();
        f.show(activity.getSupportFragmentManager(), "buyVipDlg");
    }

    public static void showChoiceDialog(
            final Activity activity,
            List items,
            String title,
            Drawable icon,
            final DialogInterface.OnClickListener listener) {

        // Every element of items must be a String; any other element makes the cast throw
        // ClassCastException before a dialog is built.
        final String[] itemsArr = new String[items.size()];
        for (int i = 0; i < items.size(); i++) itemsArr[i] = (String) items.get(i);

        AlertDialog.Builder builder = new MessageAlertBuilder(activity, 0, true);

        // A null or empty title leaves the dialog untitled, and a null icon leaves it without an
        // icon.
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        if (icon != null) {
            builder.setIcon(icon);
        }

        // The listener receives the tapped index into itemsArr, which follows the order of items.
        builder.setItems(
                itemsArr,

                listener);
        builder.show();
    }


    /**
     * Full-screen purchase prompt. Every tap target ends with the same dismiss() call; only the buy
     * button starts the VIP purchase first.
     */
    public static class BuyVipFragment extends DialogFragment {

        public BuyVipFragment() {
            super(R.layout.dialog_buy_vip);
        }


        private void onBackgroundClick(View v) {
            dismiss();
        }

        private void onLeftClick(View v) {
            dismiss();

        }

        private void onRightClick(View v) {
            dismiss();

        }

        private void onBuyClick(View v) {
            // The purchase is started before dismiss(), while the fragment is still attached, so
            // getActivity() refers to the host.
            BillingWrap.getInstance(getActivity()).showVipPurchase(getActivity());
            dismiss();
        }

        @Override
        public void onStart() {
            super.onStart();
            Dialog d = getDialog();

            // This runs in onStart, after the dialog and its window have been created. The
            // transparent background plus the MATCH_PARENT size let the layout itself fill the
            // screen.
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }


        @Override  public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);


            view.findViewById(android.R.id.background).setOnClickListener(this::onBackgroundClick);
            view.findViewById(R.id.left).setOnClickListener(this::onLeftClick);
            view.findViewById(R.id.right).setOnClickListener(this::onRightClick);
            Button positive = view.findViewById(android.R.id.button1);
            // The price is shown only when the cache holds an entry under vip; otherwise the
            // button keeps its text from the layout.
            BillingWrap.ProductInfo productInfo = (BillingWrap.ProductInfo) BillingWrap.skuDetailCache.get("vip");
            if (productInfo != null) positive.setText(getString(R.string.prompt_vip_price_year) + "\n" + productInfo.getPrice());

            positive.setOnClickListener(this::onBuyClick);

        }
    }
}
