package com.velbetro.sayhi;

import static com.velbetro.sayhi.StandIn.await;
import static com.velbetro.sayhi.StandIn.call;
import static com.velbetro.sayhi.StandIn.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.test.core.app.ApplicationProvider;

import app.chat.OptionStore;

import com.google.android.material.navigation.NavigationView;

import live.hala.HalaActivity;
import live.hala.HalaSettingsNewActivity;
import live.hala.R;
import live.hala.StandInRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(StandInRunner.class)
public class AccountSettingsTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();

    @After
    public void tearDown() {
        StandIn.logOut();
    }

    private static void click(FragmentActivity a, String tag, String key) {
        ((PreferenceFragmentCompat) (tag == null ? a.getSupportFragmentManager().findFragmentById(R.id.content)
                : a.getSupportFragmentManager().findFragmentByTag(tag))).findPreference(key).performClick();
    }

    private static void yes() {
        press(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void press(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Logout from the drawer's settings: data cleared, the session ends, the app starts over. */
    @Test
    public void logoutEndsSession() throws Exception {
        StandIn.logIn("5550301");
        final HalaActivity home = Robolectric.buildActivity(HalaActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.start_drawer)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        final ShadowActivity.IntentForResult req = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(999, req.requestCode);
        final HalaSettingsNewActivity settings = Robolectric.buildActivity(HalaSettingsNewActivity.class, req.intent).setup().get();
        click(settings, "settings", "pre_logout");
        yes();
        await(settings::isFinishing);
        assertEquals(1, shadowOf(settings).getResultCode());

        shadowOf(home).receiveResult(req.intent, 1, null);
        assertFalse(ServerStub.isConnected());
        assertTrue(OptionStore.isFirstLaunch(ctx));
        assertEquals(HalaActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Clear all data: stored chats go, and the caller gets 1. */
    @Test
    public void clearAllData() throws Exception {
        StandIn.logIn("5550311");
        final JSONObject other = call("l", "p", "5550312", "v", "pw", "pw", "5550312");
        call("s", "s", other.getString("sid"), "t", ServerStub.deviceId, "d", "to be cleared");
        await(() -> rows(other.optString("h"), "to be cleared") > 0);
        final SettingsAccountNewActivity a = Robolectric.buildActivity(SettingsAccountNewActivity.class).setup().get();
        click(a, null, "pre_clear_all_data");
        yes();
        await(a::isFinishing);
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals(0, rows(other.getString("h"), "to be cleared"));
        assertTrue(OptionStore.isFirstLaunch(ctx));
    }

    /** Delete account: confirm, pick a reason, give it; an empty reason is refused. The account
     * is then gone at the server: logging in again answers 444. */
    @Test
    public void deleteAccount() throws Exception {
        StandIn.logIn("5550321");
        final SettingsAccountNewActivity a = Robolectric.buildActivity(SettingsAccountNewActivity.class).setup().get();
        click(a, null, "pre_delete_account");
        yes();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        press(reason);
        assertEquals(a.getString(R.string.error_empty_reason), ShadowToast.getTextOfLatestToast());

        ((EditText) reason.findViewById(R.id.et)).setText("moving on");
        press(reason);
        await(() -> a.getString(R.string.delete_account_done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(a.getString(R.string.delete_account_done), ShadowToast.getTextOfLatestToast());
        assertEquals(444, call("l", "p", "5550321", "v", "pw", "pw", "5550321").getInt("r"));
    }
}
