/*
 * Robolectric tests that drive NotificationHelper through the notifications it posts. One test
 * fills the reply action's remote input, fires its intent, and checks that the notification is
 * removed and the text reaches the other user's events. The other sets a quiet period on the
 * settings screen and checks the group alert behavior at several clock times. The tests change the
 * default time zone to move the local clock, and tearDown puts the saved zone back for later
 * tests.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TimePicker;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.test.core.app.ApplicationProvider;

import chat.model.Buddy;

import com.velbetro.sayhi.profile.SilentPeriodActivity;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Users;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Message notifications, their direct reply, and quiet hours. */
@RunWith(StandInRunner.class)
public class NotificationHelperTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();
    /**
     * This is read when the test object is built, before any call to at(), so it holds the zone
     * the run started with.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** The local clock reads h:m now. */
    private static void at(int h, int m) {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        final Calendar c = Calendar.getInstance();
        final int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // at() reads the time of day in UTC, then picks an offset that moves the local clock to
        // h:m. At 14:10 UTC (850 minutes), at(23, 0) gives 1380 - 850 = 530 minutes, so local time
        // reads 23:00. at(1, 0) gives a negative offset of -790 minutes.
        TimeZone.setDefault(new SimpleTimeZone((h * 60 + m - now) * 60000, "T"));
    }

    private Notification posted(String buddyId) {
        final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The lookup uses the hash of the buddy id as the notification id. It returns null when no
        // notification is posted under that id or it was cancelled.
        return shadowOf(nm).getNotification(buddyId.hashCode());
    }

    /** The reply typed into a message notification reaches the sender at the stand-in. */
    @Test
    public void directReplySendsTheText() throws Exception {
        Users.logIn("5550402");
        final String[] bob = Users.befriend(Users.other("5550401"));
        final Buddy buddy = new Buddy(bob[0], "Bob", 1);
        NotificationHelper.showMessageNotification(ctx, buddy, "hello", 1765765000000L);
        // Action 0 of the posted notification is expected to be the reply.
        final NotificationCompat.Action reply = NotificationCompat.getAction(posted(buddy.getBuddyId()), 0);
        assertEquals(ctx.getString(R.string.reply), reply.getTitle().toString());

        final Intent filled = new Intent();
        final Bundle typed = new Bundle();
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "hi Bob");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), filled, typed);
        // The typed text goes in under the remote input's own result key, as the system does when
        // a user replies. The action's pending intent is then sent with that filled intent.
        reply.getActionIntent().send(ctx, 0, filled);
        // The reply is handled asynchronously, so the test waits until the notification is removed
        // before it checks the events.
        Users.waitFor(() -> posted(buddy.getBuddyId()) == null);
        assertNull(posted(buddy.getBuddyId()));
        assertTrue(Users.events(bob), Users.events(bob).contains("\"d\":\"hi Bob\""));
    }

    /** The period set on the quiet-hours screen, across midnight, makes notifications silent inside it only. */
    @Test
    public void quietHoursMuteSoundAndVibration() {
        NotificationHelper.initSettings(ctx);
        at(23, 0);
        final ActivityController<SilentPeriodActivity> screen = Robolectric.buildActivity(SilentPeriodActivity.class).setup();
        final SilentPeriodActivity a = screen.get();
        // Before the checkbox is ticked, the time layout is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.layout_time).getVisibility());
        ((CheckBox) a.findViewById(R.id.cb_enable_silent_period)).setChecked(true);
        final TimePicker start = a.findViewById(R.id.picker_start);
        start.setCurrentHour(22);
        start.setCurrentMinute(30);
        final TimePicker end = a.findViewById(R.id.picker_end);
        end.setCurrentHour(6);
        // A start of 22:30 and an end of 06:15 make a period that wraps past midnight.
        end.setCurrentMinute(15);
        // Pressing home closes the screen, and its result intent carries the packed period.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());

        // The result extra must equal what savePackedTime returns for the same four numbers.
        assertEquals(OptionStore.savePackedTime(ctx, 22, 30, 6, 15), shadowOf(a).getResultIntent().getIntExtra("live.aha.dt", 0));

        final Buddy buddy = new Buddy("100900", "Ann", 0);
        // hour, minute, whether it is quiet then
        final int[][] times = {{23, 0, 1}, {1, 0, 1}, {6, 30, 0}, {22, 0, 0}, {12, 0, 0}};
        // 23:00 and 01:00 fall inside 22:30–06:15, one on each side of midnight. 06:30 and 22:00
        // lie just past each end, and 12:00 is far outside.
        for (int[] t : times) {
            at(t[0], t[1]);
            NotificationHelper.showMessageNotification(ctx, buddy, "at " + t[0], 0);
            // When quiet, only the group summary alerts, so the message makes no sound or
            // vibration. Outside the period every notification alerts. The assertion message names
            // the failing time.
            assertEquals(t[0] + ":" + t[1], t[2] == 1 ? Notification.GROUP_ALERT_SUMMARY : Notification.GROUP_ALERT_ALL,
                    posted(buddy.getBuddyId()).getGroupAlertBehavior());
        }
    }
}
