package com.velbetro.sayhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.test.core.app.ApplicationProvider;

import com.velbetro.sayhi.profile.SafetyTipsActivity;

import live.hala.HalaAboutActivity;
import live.hala.HalaSettingsNewActivity;
import live.hala.R;
import live.hala.StandInRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import app.chat.OptionStore;

/** J47/J48: a settings switch is stored and honoured; the about page and its help page. */
@RunWith(StandInRunner.class)
public class SettingsTest {

    /** Another user's message over the event channel; the notifications posted since. */
    private static int receiveAndCount(String text) throws Exception {
        final Context ctx = ApplicationProvider.getApplicationContext();
        final JSONObject other = StandIn.call("l", "p", "5550172", "v", "pw", "pw", "5550172");
        StandIn.call("sop", "s", other.getString("sid"), "gt", "add_buddy", "h", ServerStub.deviceId, "t", "4"); // I am its friend
        StandIn.call("s", "s", other.getString("sid"), "t", ServerStub.deviceId, "d", text);
        StandIn.await(() -> StandIn.rows(other.optString("h"), text) > 0);
        final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        StandIn.await(() -> shadowOf(nm).size() > 0);
        return shadowOf(nm).size();
    }

    @Test
    public void notificationSwitchAndAboutPage() throws Exception {
        StandIn.logIn("2025550171");
        final HalaSettingsNewActivity a = Robolectric.buildActivity(HalaSettingsNewActivity.class).setup().get();
        final PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentByTag("settings");

        // "Show notifications" off: stored, and a message that comes in posts no notification
        f.findPreference("pre_notify").performClick();
        assertFalse(OptionStore.isExitClearLoc(a));
        assertEquals(0, receiveAndCount("first"));
        f.findPreference("pre_notify").performClick();
        assertTrue(OptionStore.isExitClearLoc(a));
        assertEquals(1, receiveAndCount("second"));

        // About shows its title, the app's name and version; its help button opens the help page
        f.findPreference("pre_about").performClick();
        final Intent about = shadowOf(a).getNextStartedActivity();
        assertEquals(HalaAboutActivity.class.getName(), about.getComponent().getClassName());
        final HalaAboutActivity page = Robolectric.buildActivity(HalaAboutActivity.class, about).setup().get();
        assertEquals(a.getString(R.string.about_hala), page.getSupportActionBar().getTitle().toString());
        assertEquals("Hala 1.0", ((TextView) page.findViewById(R.id.tv_name)).getText().toString());
        page.findViewById(R.id.bt_help).performClick();
        final Intent help = shadowOf(page).getNextStartedActivity();
        assertEquals(SafetyTipsActivity.class.getName(), help.getComponent().getClassName());
        final SafetyTipsActivity tips = Robolectric.buildActivity(SafetyTipsActivity.class, help).setup().get();
        final String url = shadowOf((android.webkit.WebView) tips.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.contains("help.html?lan="));
    }
}
