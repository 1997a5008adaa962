package live.hala.profile;

import static live.hala.Users.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.velbetro.sayhi.ChatActivity;
import com.velbetro.sayhi.ChatDataHelper;

import live.aha.n.AddBuddyActivity;
import live.hala.HalaAddRequestActivity;
import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(StandInRunner.class)
public class HalaProfileOthersActivityTest {

    /** Searches the user by id as the add-friend screen does; returns the profile it opens. */
    private static Intent find(String id) {
        final AddBuddyActivity search = Robolectric.buildActivity(AddBuddyActivity.class).setup().get();
        ((SearchView) search.findViewById(R.id.search_view)).setQuery(id, true);
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        return shadowOf(search).getNextStartedActivity();
    }

    private static HalaProfileOthersActivity tap(Intent open, int source) {
        final HalaProfileOthersActivity p = Robolectric.buildActivity(HalaProfileOthersActivity.class,
                new Intent(open).putExtra("live.aha.dt8", source)).setup().get();
        p.findViewById(R.id.bt_start_chat).performClick();
        return p;
    }

    /**
     * The profile found by id shows the user; its start button follows where it was opened from,
     * block (confirmed) blocks at the server, and accepting a request (source 88) makes friends.
     */
    @Test
    public void profileShowsTheUserAndItsButtonFollowsWhereItWasOpenedFrom() throws Exception {
        final Context c = ApplicationProvider.getApplicationContext();
        final String me = Users.logIn("12025550143");
        // the other user names himself, sets a status and a username, and asks to be friends
        final String[] other = Users.other("12025550144");
        assertEquals(0, Users.call("updateprofile", "s", other[1], "n", "Rita", "hob", "{\"s\":\"At the gym\",\"m\":2}",
                "sn", "sam" + other[0]).getInt("r"));
        Users.call("sop", "s", other[1], "gt", "add_buddy", "h", me, "t", "4");
        final Intent open = find(other[0]);
        final HalaProfileOthersActivity profile = Robolectric.buildActivity(HalaProfileOthersActivity.class, open).setup().get();
        waitFor(() -> "Rita".equals(((TextView) profile.findViewById(R.id.tv_title)).getText().toString()));
        assertEquals("Rita", ((TextView) profile.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("At the gym", ((TextView) profile.findViewById(R.id.tv_status)).getText().toString());

        // not a friend yet: the friend-request screen, whose success closes the profile
        final HalaProfileOthersActivity stranger = tap(open, 4);
        final ShadowActivity.IntentForResult request = shadowOf(stranger).getNextStartedActivityForResult();
        assertEquals(HalaAddRequestActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(stranger).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertTrue(stranger.isFinishing());

        // the actions: block, once confirmed, blocks at the server and closes the profile
        final HalaProfileOthersActivity p = Robolectric.buildActivity(HalaProfileOthersActivity.class, open).setup().get();
        final TextView id = p.findViewById(R.id.tv_likes);
        waitFor(() -> id.getText().toString().equals("ID:sam" + other[0])); // the profile has come
        assertEquals("ID:sam" + other[0], id.getText().toString());
        p.findViewById(R.id.bt_more).performClick();
        final ListView actions = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        assertEquals(c.getString(R.string.ctx_block), actions.getAdapter().getItem(0));
        shadowOf(actions).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_action).performClick();
        waitFor(p::isFinishing);
        assertEquals(1, shadowOf(p).getResultCode());

        // from the block list: unblocks, says so to the list and turns into a start button
        final HalaProfileOthersActivity blocked = tap(open, 5);
        waitFor(() -> shadowOf(blocked).getResultCode() == 1);
        assertEquals(other[0], shadowOf(blocked).getResultIntent().getStringExtra("live.aha.dt"));
        assertEquals(c.getString(R.string.start_new), ((TextView) blocked.findViewById(R.id.bt_start_chat)).getText().toString());

        // from a chat (3): back to it
        assertTrue(tap(open, 3).isFinishing());

        // accepting the request (source 88) makes them friends
        final HalaProfileOthersActivity accept = tap(open, 88);
        waitFor(accept::isFinishing);
        assertEquals(ShadowToast.getTextOfLatestToast(), 653, shadowOf(accept).getResultCode());
        assertTrue(ChatDataHelper.hasBuddy(c, other[0]));

        // now a friend: "chat" opens the chat with them
        profile.findViewById(R.id.bt_start_chat).performClick();
        final Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    }
}
