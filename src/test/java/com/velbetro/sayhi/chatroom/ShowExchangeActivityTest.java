/*
 * Redeems crystal packs on the exchange screen against ServerStub after gifts from five users have
 * given the logged-in user 500 crystals. The first test redeems a pack, opens the exchange history
 * and resends the pending record through its confirm dialog and a new email dialog. The second
 * sends a sixth gift after the screen has loaded, so the balance it holds is out of date when a
 * pack is tapped, and checks that the redemption is still offered and sent. confirmEmail fills the
 * dialog's text field and presses its positive button, the step both tests end on.
 */
package com.velbetro.sayhi.chatroom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbetro.sayhi.ServerStub;

import live.hala.Users;
import live.hala.R;
import live.hala.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(StandInRunner.class)
public class ShowExchangeActivityTest {

    /** The exchange lists the packs, redeems one within the balance, and its history shows it pending and can resend it. */
    @Test
    public void redeemsAPackAndItsHistoryResends() {
        // Five gifting users bring the balance to the 500 awaited below, enough for the
        // 500-crystal pack.
        Users.crystals(Users.logIn("5556000"), "5556001", "5556002", "5556003", "5556004", "5556005");

        final ShowExchangeActivity exchange = Robolectric.buildActivity(ShowExchangeActivity.class).setup().get();
        final RecyclerView packs = exchange.findViewById(R.id.list);
        final TextView balance = exchange.findViewById(R.id.tv_crystals);
        // Both the three packs and the balance must be on screen before tapping, or the tap could
        // meet an empty list or a zero balance.
        Users.waitFor(() -> packs.getChildCount() == 3 && balance.getText().toString().contains("500"));
        assertEquals(3, packs.getChildCount());
        packs.getChildAt(0).performClick(); // Gift card 5, 500 crystals
        // Awaited by type because the dialog comes up after an asynchronous step.
        Users.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        confirmEmail((AlertDialog) ShadowDialog.getLatestDialog());
        Users.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(exchange.getString(R.string.show_apply_request_sent), ShadowToast.getTextOfLatestToast());

        exchange.findViewById(R.id.bt_exchange_history).performClick();
        final Intent next = shadowOf(exchange).getNextStartedActivity();
        final ShowExchangeHistoryActivity history = Robolectric.buildActivity(ShowExchangeHistoryActivity.class, next).setup().get();
        final RecyclerView records = history.findViewById(R.id.list);
        Users.waitFor(() -> records.getChildCount() > 0);
        // One record: the redemption just made.
        assertEquals(1, records.getAdapter().getItemCount());
        assertEquals(exchange.getString(R.string.show_exchange_not_handled), // not handled yet: pending
                ((TextView) records.getChildAt(0).findViewById(R.id.tv_status)).getText().toString());
        records.getChildAt(0).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Reset so the toast awaited below belongs to the resend, not to the first request.
        ShadowToast.reset();
        // Resending asks for the email again.
        Users.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        confirmEmail((AlertDialog) ShadowDialog.getLatestDialog());
        Users.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(exchange.getString(R.string.show_apply_request_sent), ShadowToast.getTextOfLatestToast());
    }

    /** A pack tapped after a gift changed the balance asks for the new balance, then offers the redemption. */
    @Test
    public void redeemsAPackWhileTheBalanceIsFetched() {
        final String me = Users.logIn("5556010");
        Users.crystals(me, "5556011", "5556012", "5556013", "5556014", "5556015");

        final ShowExchangeActivity exchange = Robolectric.buildActivity(ShowExchangeActivity.class).setup().get();
        final RecyclerView packs = exchange.findViewById(R.id.list);
        final TextView balance = exchange.findViewById(R.id.tv_crystals);
        Users.waitFor(() -> packs.getChildCount() == 3 && balance.getText().toString().contains("500"));
        // The sixth gift changes the balance after the screen loaded it; the stub's last code of
        // 600 marks that change as handled.
        Users.crystals(me, "5556016");
        Users.waitFor(() -> ServerStub.getLastCode() == 600);
        packs.getChildAt(0).performClick(); // Gift card 5, 500 crystals
        // Only a dialog holding the email field counts, since confirmEmail reads that field.
        Users.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.et) != null);
        confirmEmail((AlertDialog) ShadowDialog.getLatestDialog());
        Users.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(exchange.getString(R.string.show_apply_request_sent), ShadowToast.getTextOfLatestToast());
    }

    private static void confirmEmail(AlertDialog dialog) {
        ((EditText) dialog.findViewById(R.id.et)).setText("me@mail.example");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
