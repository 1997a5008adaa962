package app.chat;

import static com.velbetro.sayhi.StandIn.await;
import static com.velbetro.sayhi.StandIn.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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

import app.request.BaseRequest;

import com.velbetro.sayhi.StandIn;
import com.velbetro.sayhi.profile.SilentPeriodActivity;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import live.hala.R;
import live.hala.StandInRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J14: message notifications, their direct reply, and quiet hours. */
@RunWith(StandInRunner.class)
public class NotificationHelperTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        StandIn.logOut();
    }

    /** The local clock reads h:m now. */
    private static void at(int h, int m) {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        final Calendar c = Calendar.getInstance();
        final int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        TimeZone.setDefault(new SimpleTimeZone((h * 60 + m - now) * 60000, "T"));
    }

    private Notification posted(String buddyId) {
        final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(buddyId.hashCode());
    }

    /** The reply typed into a message notification reaches the sender at the stand-in. */
    @Test
    public void directReplySendsTheText() throws Exception {
        final JSONObject bob = call("l", "p", "5550401", "v", "pw", "pw", "5550401");
        StandIn.logIn("5550402");
        call("sop", "s", BaseRequest.sessionId, "gt", "add_buddy", "h", bob.getString("h"), "t", "4"); // Bob is my friend
        final Buddy buddy = new Buddy(bob.getString("h"), "Bob", 1);
        NotificationHelper.showMessageNotification(ctx, buddy, "hello", 1765765000000L);
        final NotificationCompat.Action reply = NotificationCompat.getAction(posted(buddy.getBuddyId()), 0);
        assertEquals(ctx.getString(R.string.reply), reply.getTitle().toString());

        final Intent filled = new Intent();
        final Bundle typed = new Bundle();
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "hi Bob");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), filled, typed);
        reply.getActionIntent().send(ctx, 0, filled);
        await(() -> posted(buddy.getBuddyId()) == null);
        assertNull(posted(buddy.getBuddyId()));
        final JSONObject events = call("e", "s", bob.getString("sid"), "ts", "0", "l", "0");
        assertTrue(events.toString(), events.toString().contains("\"d\":\"hi Bob\""));
    }

    /** The period set on the quiet-hours screen makes notifications silent inside it only. */
    @Test
    public void quietHoursMuteSoundAndVibration() {
        NotificationHelper.initSettings(ctx);
        at(23, 0);
        final ActivityController<SilentPeriodActivity> screen = Robolectric.buildActivity(SilentPeriodActivity.class).setup();
        final SilentPeriodActivity a = screen.get();
        assertEquals(View.GONE, a.findViewById(R.id.layout_time).getVisibility());
        ((CheckBox) a.findViewById(R.id.cb_enable_silent_period)).setChecked(true);
        final TimePicker start = a.findViewById(R.id.picker_start);
        start.setCurrentHour(22);
        start.setCurrentMinute(0);
        final TimePicker end = a.findViewById(R.id.picker_end);
        end.setCurrentHour(6);
        end.setCurrentMinute(0);
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());

        assertEquals(OptionStore.savePackedTime(ctx, 22, 0, 6, 0), shadowOf(a).getResultIntent().getIntExtra("live.aha.dt", 0));

        final Buddy buddy = new Buddy("100900", "Ann", 0);
        NotificationHelper.showMessageNotification(ctx, buddy, "late", 0);
        assertEquals(Notification.GROUP_ALERT_SUMMARY, posted(buddy.getBuddyId()).getGroupAlertBehavior());
        at(12, 0);
        NotificationHelper.showMessageNotification(ctx, buddy, "noon", 0);
        assertEquals(Notification.GROUP_ALERT_ALL, posted(buddy.getBuddyId()).getGroupAlertBehavior());
    }

    /** Windows that run past midnight, and one that ends in its own start hour. */
    @Test
    public void quietPeriodAcrossMidnight() {
        final int[][] cases = {
                // start h, m, end h, m, now h, m, quiet
                {22, 30, 6, 15, 1, 0, 1}, {22, 30, 6, 15, 23, 0, 1}, {22, 30, 6, 15, 6, 30, 0},
                {22, 30, 6, 15, 22, 0, 0}, {8, 0, 17, 0, 7, 0, 0}, {8, 0, 17, 0, 16, 59, 1},
                {22, 30, 22, 10, 23, 0, 1}, {22, 30, 22, 10, 22, 5, 1}, {22, 30, 22, 10, 22, 20, 0},
        };
        for (int[] c : cases) {
            OptionStore.savePackedTime(ctx, c[0], c[1], c[2], c[3]);
            at(c[4], c[5]);
            assertEquals(java.util.Arrays.toString(c), c[6] == 1, OptionStore.isInQuietHours(ctx));
        }
        OptionStore.savePackedTime(ctx, 0, 0, 0, 0);
        assertFalse(OptionStore.isInQuietHours(ctx));
    }
}
