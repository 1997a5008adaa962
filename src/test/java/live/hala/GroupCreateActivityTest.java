package live.hala;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.OptionStore;
import app.match.ContactSync;
import app.match.LoginManager;
import app.request.BaseRequest;
import app.request.JsonRequest;
import app.request2.CreateGroupRequest;
import app.request2.GroupListRequest;
import app.request3.LoginReq;

import com.melrabex.chatroulette.structs.Group;

import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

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

    /** Logs this app in with a phone number as the sign-up screen does. */
    public static void logIn(String phone) throws Exception {
        // FileProvider keeps the roots of the first test's data dir in a static cache.
        final java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        final Context app = RuntimeEnvironment.getApplication();
        final int[] code = {-1};
        if (ServerStub.isConnected()) {
            LoginManager.getInstance(app).disconnect(true);
        }
        LoginManager.getInstance(app).login(app, phone, "pw", "", phone, null, true, true, (c, o) -> code[0] = c);
        waitFor(() -> code[0] != -1);
        OptionStore.saveLoginState(Robolectric.buildActivity(Activity.class).get(), 2, phone, "pw", IMWrapper.getSessionKeyCode(), ServerStub.sessionToken);
    }

    /** Another user of the stand-in, logged in with the app's LoginReq: {id, session}. */
    public static String[] other(String phone) {
        final LoginReq req = new LoginReq(RuntimeEnvironment.getApplication(), phone, "pw", "", phone, null, true);
        assertEquals(0, req.executeWithMode(8000));
        return new String[]{req.getSessionId(), req.getSid()};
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
        logIn("5552801");
        final String[] friend = other("5552802");
        final Context app = RuntimeEnvironment.getApplication();
        final int[] added = {-1};
        ContactSync.getInstance().submit(app, friend[0], 4, null, (c, o) -> added[0] = c);
        waitFor(() -> added[0] != -1);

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
