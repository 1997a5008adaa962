package live.hala.profile;

import static com.velbetro.sayhi.profile.MyProfileActivityTest.login;
import static com.velbetro.sayhi.profile.MyProfileActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import android.widget.SearchView;

import androidx.test.core.app.ApplicationProvider;

import app.match.ContactSync;
import app.request.UpdateProfileRequest;

import com.velbetro.sayhi.ChatActivity;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.StandIn;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import live.aha.n.AddBuddyActivity;
import live.hala.HalaAddRequestActivity;
import live.hala.R;
import live.hala.StandInRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(StandInRunner.class)
public class HalaProfileOthersActivityTest {

    @After
    public void logOut() {
        StandIn.logOut();
    }

    private static void call(java.util.function.Consumer<callback.UpdateListener> request) {
        final AtomicInteger code = new AtomicInteger(-1);
        request.accept((c, o) -> code.set(c));
        waitFor(() -> code.get() >= 0);
        assertEquals(0, code.get());
    }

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

    @Test
    public void startChatButtonFollowsWhereTheProfileWasOpenedFrom() throws Exception {
        final Context c = ApplicationProvider.getApplicationContext();
        login("12025550142");
        final String other = ServerStub.deviceId;
        call(l -> UpdateProfileRequest.updateProfile(c, Arrays.asList("sn"), Arrays.asList("sam" + other), l));
        login("12025550141");
        final Intent open = find(other);

        // not a friend yet: the friend-request screen, whose success closes the profile
        final HalaProfileOthersActivity stranger = tap(open, 4);
        final ShadowActivity.IntentForResult request = shadowOf(stranger).getNextStartedActivityForResult();
        assertEquals(HalaAddRequestActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(stranger).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertTrue(stranger.isFinishing());

        // from the block list: unblocks, says so to the list and turns into a start button
        final HalaProfileOthersActivity blocked = tap(open, 5);
        waitFor(() -> shadowOf(blocked).getResultCode() == 1);
        assertEquals(other, shadowOf(blocked).getResultIntent().getStringExtra("live.aha.dt"));
        assertEquals(c.getString(R.string.start_new), ((TextView) blocked.findViewById(R.id.bt_start_chat)).getText().toString());

        // from a chat (3): back to it
        assertTrue(tap(open, 3).isFinishing());

        // the actions: block, once confirmed, blocks at the server and closes the profile
        final HalaProfileOthersActivity p = Robolectric.buildActivity(HalaProfileOthersActivity.class, open).setup().get();
        final TextView id = p.findViewById(R.id.tv_likes);
        waitFor(() -> id.getText().toString().equals("ID:sam" + other)); // the profile has come
        assertEquals("ID:sam" + other, id.getText().toString());
        p.findViewById(R.id.bt_more).performClick();
        final ListView actions = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        assertEquals(c.getString(R.string.ctx_block), actions.getAdapter().getItem(0));
        shadowOf(actions).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_action).performClick();
        waitFor(p::isFinishing);
        assertEquals(1, shadowOf(p).getResultCode());
    }

    @Test
    public void requestAcceptedFromTheProfileMakesFriendsAndChatOpensTheChat() throws Exception {
        final Context c = ApplicationProvider.getApplicationContext();
        login("12025550143");
        final String me = ServerStub.deviceId;
        StandIn.logOut();
        // the other user names himself, sets a status and asks to be friends
        login("12025550144");
        final String other = ServerStub.deviceId;
        call(l -> UpdateProfileRequest.updateProfile(c, Arrays.asList("n", "hob"),
                Arrays.asList("Rita", "{\"s\":\"At the gym\",\"m\":2}"), l));
        call(l -> ContactSync.getInstance().submit(c, me, 4, null, l));
        StandIn.logOut();
        login("12025550143");

        // found by id, the profile shows the other user's name and status
        final Intent open = find(other);
        final HalaProfileOthersActivity profile = Robolectric.buildActivity(HalaProfileOthersActivity.class, open).setup().get();
        waitFor(() -> "Rita".equals(((TextView) profile.findViewById(R.id.tv_title)).getText().toString()));
        assertEquals("Rita", ((TextView) profile.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("At the gym", ((TextView) profile.findViewById(R.id.tv_status)).getText().toString());

        // accepting the request (source 88) makes them friends
        final HalaProfileOthersActivity accept = Robolectric.buildActivity(HalaProfileOthersActivity.class,
                new Intent(open).putExtra("live.aha.dt8", 88)).setup().get();
        accept.findViewById(R.id.bt_start_chat).performClick();
        waitFor(accept::isFinishing);
        assertEquals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), 653, shadowOf(accept).getResultCode());
        assertTrue(ChatDataHelper.hasBuddy(c, other));

        // now a friend: "chat" opens the chat with them
        profile.findViewById(R.id.bt_start_chat).performClick();
        final Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    }
}
