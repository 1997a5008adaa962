package live.hala;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.request.BaseRequest;
import app.request.JsonRequest;
import app.request2.CreateGroupRequest;
import app.request2.GroupListRequest;

import com.melrabex.chatroulette.structs.Group;

import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.StandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(StandInRunner.class)
public class GroupCreateActivityTest {
    // The helpers are shared by the group tests of the other packages.

    /** Runs the main looper and lets background threads work until cond holds (10 s at most). */
    public static void waitFor(BooleanSupplier cond) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !cond.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Logs this app in (StandIn.logIn), after the user before, if any, logs out. */
    public static void logIn(String phone) throws Exception {
        if (ServerStub.isConnected()) {
            StandIn.logOut();
        }
        StandIn.logIn(phone);
    }

    @After
    public void logOut() {
        StandIn.logOut();
    }

    /** Another user of the stand-in, on another device: {id, session}. */
    public static String[] other(String phone) throws Exception {
        final JSONObject login = StandIn.call("l", "p", phone, "v", "pw", "pw", phone);
        return new String[]{login.getString("s"), login.getString("sid")};
    }

    /** Runs a request of the app as another user ({id, session}); returns its result code. */
    public static int as(String[] user, Callable<? extends JsonRequest> request) throws Exception {
        final String mine = BaseRequest.sessionId;
        final JsonRequest req;
        BaseRequest.sessionId = user[1];
        try {
            req = request.call();
        } finally {
            BaseRequest.sessionId = mine;
        }
        return req.execute();
    }

    /** A group this app's user creates as GroupCreateActivity does, as My groups lists it. */
    public static Group newGroup() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final int[] code = {-1};
        CreateGroupRequest.createGroup(app, "", "", (c, o) -> code[0] = c);
        waitFor(() -> code[0] != -1);
        final List<Group> mine = new ArrayList<>();
        GroupListRequest.fetchMyGroups(app, (c, o) -> mine.addAll((List<Group>) o));
        waitFor(() -> !mine.isEmpty());
        return mine.get(mine.size() - 1);
    }

    public static RecyclerView laidOut(Activity a, int id) {
        final RecyclerView rv = a.findViewById(id);
        rv.measure(1000, 1000);
        rv.layout(0, 0, 1000, 1000);
        return rv;
    }

    @Test
    public void groupCreatedWithAFriendListsInMyGroups() throws Exception {
        // A friend, added on another device of mine: the app's login brings it into its friends.
        final String[] friend = other("5552802");
        StandIn.call("sop", "gt", "add_buddy", "s", other("5552801")[1], "h", friend[0], "t", "4");
        logIn("5552801");
        final GroupCreateActivity create = Robolectric.buildActivity(GroupCreateActivity.class).setup().get();
        final RecyclerView friends = laidOut(create, R.id.fri_recyclerview);
        waitFor(() -> friends.getAdapter().getItemCount() == 1);
        laidOut(create, R.id.fri_recyclerview).getChildAt(0).performClick();
        assertEquals("1/1", create.getSupportActionBar().getSubtitle());
        Shadows.shadowOf(create).clickMenuItem(R.id.action_create);
        waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(create).getResultCode());

        final GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        final RecyclerView rows = list.findViewById(R.id.list);
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        final TextView members = (TextView) ((ViewGroup) ((ViewGroup) laidOut(list, R.id.list)
                .getChildAt(0)).getChildAt(1)).getChildAt(2);
        assertEquals("1/200", members.getText().toString());
    }
}
