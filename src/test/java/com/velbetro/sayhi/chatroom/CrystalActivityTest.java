package com.velbetro.sayhi.chatroom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.request.SendStampRequest;

import live.hala.Accounts;
import live.hala.R;
import live.hala.StandInRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(StandInRunner.class)
public class CrystalActivityTest {

    @After
    public void logOut() {
        com.velbetro.sayhi.StandIn.logOut();
    }

    /** The wallet shows the stand-in's balance; cash-out refuses above it and records within it. */
    @Test
    public void walletShowsBalanceAndCashOutKeepsToIt() {
        final String me = Accounts.login("5552001");
        final String fan = Accounts.login("5552002");
        for (int i = 0; i < 10; i++) { // ten gifts of 10 crystals each
            assertEquals(0, new SendStampRequest(ApplicationProvider.getApplicationContext(), fan, me, 1, System.currentTimeMillis()).execute());
        }
        Accounts.login("5552001");

        final CrystalActivity wallet = Robolectric.buildActivity(CrystalActivity.class).setup().get();
        final TextView left = wallet.findViewById(R.id.tv_crystals_left);
        Accounts.waitFor(() -> left.getText().toString().equals("100"));
        assertEquals("100", left.getText().toString());

        wallet.findViewById(R.id.bt_cash_out).performClick();
        final Intent rules = shadowOf(wallet).getNextStartedActivity();
        assertEquals(CrystalRuleActivity.class.getName(), rules.getComponent().getClassName());
        shadowOf(wallet).receiveResult(rules, Activity.RESULT_OK, null);
        final Intent cashout = shadowOf(wallet).getNextStartedActivity();
        assertEquals(CrystalCashoutActivity.class.getName(), cashout.getComponent().getClassName());

        final CrystalCashoutActivity screen = Robolectric.buildActivity(CrystalCashoutActivity.class, cashout).setup().get();
        final RecyclerView options = screen.findViewById(R.id.list);
        Accounts.waitFor(() -> options.getChildCount() == 3);
        options.getChildAt(1).performClick(); // 500 crystals
        assertEquals(screen.getString(R.string.show_error_crystals_not_enough, "500"), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());

        cashOut(screen, options);
        assertEquals(screen.getString(R.string.action_succeed), ShadowToast.getTextOfLatestToast());
        cashOut(screen, options); // the first cash-out took the 100 crystals
        assertEquals(screen.getString(R.string.contact_support), ShadowToast.getTextOfLatestToast());
    }

    private static void cashOut(Activity screen, RecyclerView options) {
        ShadowToast.reset();
        options.getChildAt(0).performClick(); // 100 crystals
        final Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.et)).setText("me@mail.example");
        email.findViewById(R.id.bt_action).performClick();
        Accounts.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }
}
