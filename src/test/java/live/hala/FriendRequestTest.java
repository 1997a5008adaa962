package live.hala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import app.chatlist.ContactListAdapter;
import app.home.tabs.ContactsFragment;
import app.request.UserInfoRequest;

import chat.model.Buddy;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.StandIn;

import notesdb.AimPadContract;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(StandInRunner.class)
public class FriendRequestTest {

    @After
    public void logOut() {
        StandIn.logOut();
    }

    /**
     * B asks A for friendship; A gets it as an event, in the friend-request inbox, and accepts;
     * A's Contacts tab then lists B, and B hears of the acceptance.
     */
    @Test
    public void requestArrivesAndAcceptMakesFriends() throws Exception {
        Context c = ApplicationProvider.getApplicationContext();
        String a = Pair.create(c, "5557201");
        String b = Pair.create(c, "5557202");
        Pair.login(c, "5557202");
        final JSONObject[] found = {null};
        UserInfoRequest.requestUserInfo(Robolectric.setupActivity(Activity.class), a, (code, o) -> found[0] = (JSONObject) o);
        Pair.await(() -> found[0] != null);
        ChatDataHelper.refreshBuddy(c.getContentResolver(), Buddy.fromJson(found[0]));
        HalaAddRequestActivity send = Robolectric.buildActivity(HalaAddRequestActivity.class,
                new Intent(c, HalaAddRequestActivity.class).putExtra("live.aha.dt", a)).setup().get();
        ((EditText) send.findViewById(R.id.et_message)).setText("hello");
        send.findViewById(R.id.bt_send).performClick();
        Pair.await(send::isFinishing);
        assertEquals(c.getString(R.string.show_apply_request_sent), ShadowToast.getTextOfLatestToast());

        Pair.login(c, "5557201");
        Pair.await(() -> Pair.count(c, AimPadContract.CONTENT_URI, "note=?", "n://" + b) == 1);
        Robolectric.setupActivity(HalaAddRequestHistoryActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_action).performClick();
        Pair.await(() -> c.getString(R.string.add_contact_request_accepted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(c.getString(R.string.add_contact_request_accepted), ShadowToast.getTextOfLatestToast());

        HalaActivity home = Robolectric.setupActivity(HalaActivity.class);
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2);
        Pair.settle();
        boolean listed = false;
        for (androidx.fragment.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactsFragment) {
                ContactListAdapter list = ((ContactsFragment) f).getAdapter();
                for (int i = 0; i < list.getItemCount(); i++) {
                    listed |= list.getItem(i) instanceof Buddy && b.equals(((Buddy) list.getItem(i)).getBuddyId());
                }
            }
        }
        assertTrue(listed);

        Pair.login(c, "5557202");
        Pair.await(() -> Pair.count(c, AimPadContract.CONTENT_URI, "note=?", "a://") == 1);
        assertEquals(1, Pair.count(c, AimPadContract.CONTENT_URI, "note=?", "a://"));
    }
}
