package com.velbetro.sayhi.chatroom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
public class ShowExchangeActivityTest {

  @After
  public void logOut() {
    com.velbetro.sayhi.StandIn.logOut();
  }

  /** The exchange lists the packs, redeems one within the balance, and its history shows it pending and can resend it. */
  @Test
  public void redeemsAPackAndItsHistoryResends() {
    final String me = Accounts.login("5556000");
    for (int fan = 1; fan <= 5; fan++) { // 50 gifts of 10 crystals
      final String from = Accounts.login("555600" + fan);
      for (int i = 0; i < 10; i++) {
        assertEquals(0, new SendStampRequest(ApplicationProvider.getApplicationContext(), from, me, 1, System.currentTimeMillis()).execute());
      }
    }
    Accounts.login("5556000");

    final ShowExchangeActivity exchange = Robolectric.buildActivity(ShowExchangeActivity.class).setup().get();
    final RecyclerView packs = exchange.findViewById(R.id.list);
    final TextView balance = exchange.findViewById(R.id.tv_crystals);
    Accounts.waitFor(() -> packs.getChildCount() == 3 && balance.getText().toString().contains("500"));
    assertEquals(3, packs.getChildCount());
    packs.getChildAt(0).performClick(); // Gift card 5, 500 crystals
    Accounts.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    confirmEmail((AlertDialog) ShadowDialog.getLatestDialog());
    Accounts.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals(exchange.getString(R.string.show_apply_request_sent), ShadowToast.getTextOfLatestToast());

    exchange.findViewById(R.id.bt_exchange_history).performClick();
    final Intent next = shadowOf(exchange).getNextStartedActivity();
    final ShowExchangeHistoryActivity history = Robolectric.buildActivity(ShowExchangeHistoryActivity.class, next).setup().get();
    final RecyclerView records = history.findViewById(R.id.list);
    Accounts.waitFor(() -> records.getChildCount() > 0);
    assertEquals(1, records.getAdapter().getItemCount());
    assertEquals(exchange.getString(R.string.show_exchange_not_handled), // not handled yet: pending
        ((TextView) records.getChildAt(0).findViewById(R.id.tv_status)).getText().toString());
    records.getChildAt(0).performClick();
    ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowToast.reset();
    Accounts.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    confirmEmail((AlertDialog) ShadowDialog.getLatestDialog());
    Accounts.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals(exchange.getString(R.string.show_apply_request_sent), ShadowToast.getTextOfLatestToast());
  }

  private static void confirmEmail(AlertDialog dialog) {
    ((EditText) dialog.findViewById(R.id.et)).setText("me@mail.example");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }
}
