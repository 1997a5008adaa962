/*
 * Follows the crystals wallet from an empty balance through a gift and two cash-outs against
 * ServerStub. Each CrystalActivity is built fresh so that its balance reflects the server at that
 * moment. The cash-out button goes through the rules screen, whose OK result opens the cash-out
 * screen with three options. cashOut picks the first option, fills in the email dialog and waits
 * for a toast; it runs twice, so the second attempt meets an emptied balance.
 */
package com.velbetro.sayhi.chatroom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
public class CrystalActivityTest {

    /** The wallet shows the stand-in's balance, asked again once an event changes it; cash-out refuses above it and records within it; the wallet opened after shows the new balance. */
    @Test
    public void walletShowsBalanceAndCashOutKeepsToIt() {
        final String me = Users.logIn("5552001");
        // A new account's wallet shows 0.
        final TextView none = Robolectric.buildActivity(CrystalActivity.class).setup().get().findViewById(R.id.tv_crystals_left);
        Users.waitFor(() -> none.getText().toString().equals("0"));
        // the balance shown is kept until the gifts' events change it; then the wallet asks again
        Users.crystals(me, "5552002");
        Users.waitFor(() -> ServerStub.getLastCode() == 100);
        final CrystalActivity wallet = Robolectric.buildActivity(CrystalActivity.class).setup().get();
        final TextView left = wallet.findViewById(R.id.tv_crystals_left);
        Users.waitFor(() -> left.getText().toString().equals("100"));
        assertEquals("100", left.getText().toString());

        wallet.findViewById(R.id.bt_cash_out).performClick();
        final Intent rules = shadowOf(wallet).getNextStartedActivity();
        assertEquals(CrystalRuleActivity.class.getName(), rules.getComponent().getClassName());
        // Handing RESULT_OK back from the rules screen is what makes the wallet start the cash-out
        // screen.
        shadowOf(wallet).receiveResult(rules, Activity.RESULT_OK, null);
        final Intent cashout = shadowOf(wallet).getNextStartedActivity();
        assertEquals(CrystalCashoutActivity.class.getName(), cashout.getComponent().getClassName());

        final CrystalCashoutActivity screen = Robolectric.buildActivity(CrystalCashoutActivity.class, cashout).setup().get();
        final RecyclerView options = screen.findViewById(R.id.list);
        Users.waitFor(() -> options.getChildCount() == 3);
        // This option costs 500 but only 100 is held, so an error toast shows and no email dialog
        // opens.
        options.getChildAt(1).performClick(); // 500 crystals
        assertEquals(screen.getString(R.string.show_error_crystals_not_enough, "500"), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());

        cashOut(screen, options);
        assertEquals(screen.getString(R.string.action_succeed), ShadowToast.getTextOfLatestToast());
        // The same 100 option again: the balance is now 0, so the attempt ends in the
        // contact-support toast.
        cashOut(screen, options); // the first cash-out took the 100 crystals
        assertEquals(screen.getString(R.string.contact_support), ShadowToast.getTextOfLatestToast());
        // opened again, the wallet shows what the stand-in now holds
        final TextView after = Robolectric.buildActivity(CrystalActivity.class).setup().get().findViewById(R.id.tv_crystals_left);
        // 100 held minus the 100 cashed out leaves 0.
        Users.waitFor(() -> after.getText().toString().equals("0"));
    }

    private static void cashOut(Activity screen, RecyclerView options) {
        // Cleared first, so the wait below sees this attempt's toast and not an earlier one.
        ShadowToast.reset();
        options.getChildAt(0).performClick(); // 100 crystals
        // An affordable option opens the email dialog, read as the latest dialog.
        final Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.et)).setText("me@mail.example");
        email.findViewById(R.id.bt_action).performClick();
        // Returns once any toast shows, success or failure; the caller checks which one.
        Users.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }
}
