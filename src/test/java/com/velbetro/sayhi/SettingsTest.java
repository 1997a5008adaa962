/*
 * Logs in, befriends a second user, and drives the settings fragment found by tag, then the about
 * and help pages it leads to. The notification preference is clicked twice, its stored value read
 * through OptionStore.isExitClearLoc, and messages from the friend are counted through the
 * notification manager's shadow to show the switch is honoured. The about preference's intent is
 * then built into the about page, whose help button leads to the tips page and the URL its web
 * view loads.
 */
package com.velbetro.sayhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.velbetro.sayhi.profile.SafetyTipsActivity;

import live.hala.HalaAboutActivity;
import live.hala.HalaSettingsNewActivity;
import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import app.chat.OptionStore;

/** A settings switch is stored and honoured; the about page and its help page. */
@RunWith(StandInRunner.class)
public class SettingsTest {

    @Test
    public void notificationSwitchAndAboutPage() throws Exception {
        Users.logIn("2025550171");
        // Befriending posts a notification of its own, which is why the manager is cleared before
        // counting.
        final String[] friend = Users.befriend(Users.other("5550172"));
        final HalaSettingsNewActivity a = Robolectric.buildActivity(HalaSettingsNewActivity.class).setup().get();
        final PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentByTag("settings");
        final NotificationManager nm = a.getSystemService(NotificationManager.class);
        nm.cancelAll(); // the friend request's notice

        // "Show notifications" off: stored, and a message that comes in posts no notification
        f.findPreference("pre_notify").performClick();
        // The first click turns the switch off, so the stored value reads false.
        assertFalse(OptionStore.isExitClearLoc(a));
        Users.writes(friend, "first");
        // Read straight after the write: with the switch off, no notice may show up at all.
        assertEquals(0, shadowOf(nm).size());
        f.findPreference("pre_notify").performClick();
        // A second click turns the switch back on.
        assertTrue(OptionStore.isExitClearLoc(a));
        Users.writes(friend, "second");
        // Notices arrive asynchronously, so the test waits when one is expected.
        Users.waitFor(() -> shadowOf(nm).size() > 0);
        // Exactly one: the first message, sent while the switch was off, left none behind.
        assertEquals(1, shadowOf(nm).size()); // the second message's alone

        // About shows its title, the app's name and version; its help button opens the help page
        f.findPreference("pre_about").performClick();
        // The click only queues the about intent; the page is built from it below.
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
        // The URL doubles as the failure message; only the help page and its language parameter
        // are checked, not the language itself.
        assertTrue(url, url.contains("help.html?lan="));
    }
}
