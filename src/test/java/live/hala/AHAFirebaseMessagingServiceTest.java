package live.hala;

import static com.velbetro.sayhi.StandIn.await;
import static com.velbetro.sayhi.StandIn.call;
import static com.velbetro.sayhi.StandIn.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import app.chat.OptionStore;
import app.util.MultipartUploader;

import com.google.firebase.messaging.RemoteMessage;
import com.velbetro.sayhi.StandIn;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J15: data messages pushed while the app is not connected. */
@RunWith(StandInRunner.class)
public class AHAFirebaseMessagingServiceTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();
    private static int run;
    private JSONObject bob;
    private String me;

    @Before
    public void loggedInThenClosed() throws Exception {
        // users of their own: what one test left queued at the stand-in reaches no other
        bob = call("l", "p", "555051" + run, "v", "pw", "pw", "555051" + run);
        StandIn.logIn("555052" + run++);
        me = OptionStore.getCurrentId(ctx);
        StandIn.logOut();
    }

    @After
    public void tearDown() {
        StandIn.logOut();
    }

    private void push(String... kv) {
        final Map<String, String> data = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            data.put(kv[i], kv[i + 1]);
        }
        Robolectric.setupService(AHAFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("live.hala@fcm.googleapis.com").setData(data).build());
    }

    private Notification posted(String id) {
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id.hashCode());
    }

    private CharSequence text(String id) {
        final Notification n = posted(id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** A message, a picture and a system message: each stored, notified and counted on the badge. */
    @Test
    public void pushedMessagesAreStoredNotifiedAndBadged() throws Exception {
        final String b = bob.getString("h");
        push("e", "m", "f", b, "n", "Bob", "g", "1", "d", "hello", "ts", "1765765000000", "m", "1765765000000");
        assertEquals(1, rows(b, "hello"));
        await(() -> text(b) != null);
        assertEquals("hello", text(b).toString());
        assertEquals("Bob", posted(b).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        final List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent badge = null;
        for (Intent i : sent) {
            if (i.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")) badge = i;
        }
        assertNotNull(badge);
        assertEquals(1, badge.getIntExtra("badge_count", 0));

        // the picture Bob sent (I am among his friends) lies at the stand-in; the push carries its name
        call("sop", "s", bob.getString("sid"), "gt", "add_buddy", "h", me, "t", "4");
        final MultipartUploader up = new MultipartUploader(new URL(System.getProperty("hala.server")
                + "/sp?s=" + bob.getString("sid") + "&t=" + me));
        up.addBytesPart("i", new byte[]{1, 2, 3});
        final String guid = new JSONObject(up.finish()).getString("d");
        push("e", "np", "f", b, "d", guid, "ts", "1765765001000");
        await(() -> rows(b, "p://" + guid) == 1 && text(b) != null && !text(b).toString().equals("hello"));
        assertEquals(1, rows(b, "p://" + guid));
        assertEquals(ctx.getString(R.string.status_pic_arrived), text(b).toString());

        push("e", "esm", "f", b, "d", "maintenance tonight", "ts", "1765765002000");
        assertEquals(1, rows(b, "s://maintenance tonight"));
        await(() -> text(b).toString().equals("maintenance tonight"));
        assertEquals("maintenance tonight", text(b).toString());
    }

    /** aha hands a friend request to the request inbox; "k" skips; no "m", no notice. */
    @Test
    public void eventKinds() throws Exception {
        final String b = bob.getString("h");
        push("e", "aha", "k", "add", "f", b, "wd", "hi", "ts", "1765765003000",
                "u", new JSONObject().put("h", b).put("n", "Bob").put("g", 1).toString());
        assertEquals(1, rows("10004", "n://" + b));

        push("e", "m", "f", b, "d", "skipped", "k", "1", "m", "1765765004000");
        push("e", "m", "f", b, "d", "quiet one", "ts", "1765765005000");
        Thread.sleep(1500);
        assertEquals(0, rows(b, "skipped"));
        assertEquals(1, rows(b, "quiet one"));
        assertNull(String.valueOf(text(b)), posted(b));
    }
}
