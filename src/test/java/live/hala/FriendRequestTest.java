/*
 * Drives a two-account friend request through the app's own screens. B, logged in, fetches A's
 * profile, stores it as a buddy and sends a request with a message. A then logs in, finds it in
 * the request inbox, accepts it through the row's dialog and sees B in the Contacts tab. Finally B
 * logs in again and finds one acceptance row. Each phase switches account with Users.logIn, so
 * later queries read only the current user's tables, and every step waits for its asynchronous
 * result before asserting.
 */
package live.hala;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import app.home.tabs.ContactsFragment;
import app.request.UserInfoRequest;

import chat.model.Buddy;

import com.velbetro.sayhi.ChatDataHelper;

import notesdb.AimPadContract;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(StandInRunner.class)
public class FriendRequestTest {

    /**
     * B asks A for friendship; A gets it as an event, in the friend-request inbox, and accepts;
     * A's Contacts tab then lists B, and B hears of the acceptance (in tables of B's own).
     */
    @Test
    public void requestArrivesAndAcceptMakesFriends() throws Exception {
        Context c = ApplicationProvider.getApplicationContext();
        // Only element 0 of A's pair is used, as the target id, while B becomes the logged-in
        // sender.
        String a = Users.other("5557201")[0];
        String b = Users.logIn("5557202");
        final JSONObject[] found = {null};
        // The one-element array lets the callback hand the asynchronous profile back to the test
        // thread, which polls it on the next line.
        UserInfoRequest.requestUserInfo(Robolectric.setupActivity(Activity.class), a, (code, o) -> found[0] = (JSONObject) o);
        Users.waitFor(() -> found[0] != null);
        ChatDataHelper.refreshBuddy(c.getContentResolver(), Buddy.fromJson(found[0]));
        HalaAddRequestActivity send = Robolectric.buildActivity(HalaAddRequestActivity.class,
                new Intent(c, HalaAddRequestActivity.class).putExtra("live.aha.dt", a)).setup().get();
        ((EditText) send.findViewById(R.id.et_message)).setText("hello");
        send.findViewById(R.id.bt_send).performClick();
        // The screen finishes once the send has been handled, so waiting for isFinishing puts the
        // toast check after the send.
        Users.waitFor(send::isFinishing);
        assertEquals(c.getString(R.string.show_apply_request_sent), ShadowToast.getTextOfLatestToast());

        Users.logIn("5557201");
        // Waits until exactly one note row keyed to B exists in A's tables, so the inbox screen
        // opened next has the request to bind.
        Users.waitFor(() -> Users.count(AimPadContract.CONTENT_URI, "note=?", "n://" + b) == 1);
        Robolectric.setupActivity(HalaAddRequestHistoryActivity.class);
        Users.waitFor(() -> ShadowDialog.getLatestDialog() != null); // the request's row is bound and offers to accept it
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_action).performClick();
        // Waiting on the toast text rather than asserting at once gives the accept call time to
        // complete asynchronously.
        Users.waitFor(() -> c.getString(R.string.add_contact_request_accepted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(c.getString(R.string.add_contact_request_accepted), ShadowToast.getTextOfLatestToast());
        final ContactsFragment tab = Users.contactsTab();
        Users.waitFor(() -> Users.contacts(tab).contains(b));

        Users.logIn("5557202");
        Users.waitFor(() -> Users.count(AimPadContract.CONTENT_URI, "note=?", "a://") == 1);
        assertEquals(1, Users.count(AimPadContract.CONTENT_URI, "note=?", "a://"));
        assertEquals(0, Users.count(AimPadContract.CONTENT_URI, "note=?", "n://" + b)); // the tables are each user's: A's inbox isn't B's
    }
}
