/*
 * Robolectric tests of friend-request rules. submit runs ContactSync's submit and waits for either
 * the listener or an error broadcast, returning whichever arrived as code, a space, and text. The
 * tests cover the refusal before the first sync, an unknown id, a lookup by username, a block, and
 * the block notice on the blocked side. They also cover RequestCache's cooldown, upload timer and
 * per-buddy record in the rxs preferences.
 */
package app.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import app.request.BlockRequest;

import chat.model.Buddy;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.ServerStub;

import live.hala.HalaAddRequestActivity;
import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Users;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(StandInRunner.class)
public class FriendRulesTest {

    /** Submits a friend request; returns the listener's code, or the error broadcast's code and text. */
    static String submit(Context c, String id, int type) {
        final String[] got = {null};
        // Broadcasts are cleared first so error only sees one sent during this call.
        shadowOf((Application) c).clearBroadcastIntents();
        ContactSync.getInstance().submit(c, id, type, null, (code, o) -> got[0] = code + " " + o);
        // Both outcomes are polled because a failure is reported by broadcast, and then the
        // listener's slot may stay null.
        Users.waitFor(() -> got[0] != null || error(c) != null);
        // If both arrived, the listener's result is returned.
        return got[0] != null ? got[0] : error(c);
    }

    static String error(Context c) {
        // Only the first broadcast with action live.aha.emsg counts; its int extra, 0 when absent,
        // and its string extra form the result.
        for (Intent i : shadowOf((Application) c).getBroadcastIntents()) {
            if ("live.aha.emsg".equals(i.getAction())) return i.getIntExtra("live.aha.dt", 0) + " " + i.getStringExtra("live.aha.dt2");
        }
        return null;
    }

    /** Before the first friend-list sync, unknown users, type 1's username lookup, and a blocked user. */
    @Test
    public void submitBranches() {
        Context c = ApplicationProvider.getApplicationContext();
        // Before any login no friend-list sync has run, so the request is refused with code 159
        // and the try-later text.
        assertEquals("159 " + c.getString(R.string.error_try_later), submit(c, "100001", 4));

        String a = Users.logIn("5557901");
        String b = Users.other("5557902")[0];
        // An id the server stub does not know yields code 102.
        assertEquals("102 Unknown error", submit(c, "999999", 4));
        ServerStub.cacheMap.put(b, "5557902"); // the username that type 1 looks up
        // Only the leading code is checked, 0 being the expected listener code; the text after it
        // is not compared.
        assertTrue(submit(c, b, 1).startsWith("0 "));
        assertEquals(0, new BlockRequest(c, b, true).execute());

        // The blocked side logs in and stores the blocking account as a buddy before opening the
        // request screen for it.
        Users.logIn("5557902");
        ChatDataHelper.refreshBuddy(c.getContentResolver(), new Buddy(a, "A", 0));
        HalaAddRequestActivity send = Robolectric.buildActivity(HalaAddRequestActivity.class,
                new Intent(c, HalaAddRequestActivity.class).putExtra("live.aha.dt", a)).setup().get();
        send.findViewById(R.id.bt_send).performClick();
        Users.waitFor(() -> ShadowToast.getLatestToast() != null);
        // Sending to the account that blocked this one shows the block-list toast.
        assertEquals(c.getString(R.string.user_in_block_list), ShadowToast.getTextOfLatestToast());
    }

    /** The one-hour cooldown, the 15-day re-upload, and the per-buddy request record. */
    @Test
    public void requestCacheLimits() throws Exception {
        Context c = ApplicationProvider.getApplicationContext();
        // -1 means no request has been marked yet.
        assertEquals(-1, RequestCache.getCooldownLeft(c));
        RequestCache.markRequested(c);
        long left = RequestCache.getCooldownLeft(c);
        // The cooldown is one hour, 3600000 ms; time passes between marking and reading, so up to
        // ten seconds less is allowed.
        assertTrue(left > 3590000 && left <= 3600000);

        assertTrue(RequestCache.isUploadDue(c));
        RequestCache.saveUploadTime(c, System.currentTimeMillis());
        assertFalse(RequestCache.isUploadDue(c));
        // Sixteen days back is past the fifteen-day period, so an upload is due again.
        RequestCache.saveUploadTime(c, System.currentTimeMillis() - 16L * 24 * 3600 * 1000);
        assertTrue(RequestCache.isUploadDue(c));

        Buddy x = new Buddy("rc1", "x", 0);
        RequestCache.saveRecord(c, x, "hello", 1000, false);
        // Each record is waited for in the reqHtr preference because the write is seen only later.
        Users.waitFor(() -> c.getSharedPreferences("rxs", 0).getString("reqHtr", "").contains("hello"));
        RequestCache.saveRecord(c, x, "again", 0, true);
        Users.waitFor(() -> c.getSharedPreferences("rxs", 0).getString("reqHtr", "").contains("again"));
        // After the second save, rc1 keeps the first timestamp 1000, since the second call passed
        // 0; the word list starts with the latest text, and st reads 1 after the save with true.
        JSONObject r = new JSONObject(c.getSharedPreferences("rxs", 0).getString("reqHtr", "")).getJSONObject("rc1");
        assertEquals(1000, r.getLong("ts"));
        assertEquals("again", r.getJSONArray("wd").getString(0));
        assertEquals(1, r.getInt("st"));
    }
}
