package live.hala;

import static com.velbetro.sayhi.StandIn.await;
import static com.velbetro.sayhi.StandIn.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.chat.OptionStore;
import app.request.BaseRequest;
import app.util.Util;

import chat.model.PromptItem;

import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.StandIn;

import java.util.ArrayList;
import java.util.List;

import notesdb.AimPadContract;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** J16/J17: the official chats (message center, friend requests) and the prompt cards in them. */
@RunWith(StandInRunner.class)
public class HalaChatOfficialActivityTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();

    @After
    public void tearDown() {
        StandIn.logOut();
    }

    /** The chat screen the app picks for the account, its list laid out once the rows are loaded. */
    private RecyclerView open(String id, int rows) throws Exception {
        final Class<?> screen = Tracking.resolveChatActivity(Util.getMessageCenterChat(ctx).getBuddyId().equals(id)
                ? Util.getMessageCenterChat(ctx) : app.util.HalaUtils.ensureFriendRequestsBuddy(ctx));
        @SuppressWarnings("unchecked")
        final Activity a = Robolectric.buildActivity((Class<Activity>) screen, new Intent(ctx, screen).putExtra("live.aha.dt", id)).setup().get();
        final RecyclerView list = a.findViewById(android.R.id.list);
        await(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        assertEquals(rows, list.getChildCount());
        return list;
    }

    private static String shown(View row) {
        final StringBuilder sb = new StringBuilder();
        collect(row, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), sb);
        }
    }

    private void prompt(int type, String text, String url) throws Exception {
        final List<String> raw = new ArrayList<>();
        raw.add(new PromptItem(type, "", "", "", "", text, url, "").toJson());
        ServerStub.messageHandler.notifyInstallPrompt(Util.getMessageCenterChat(ctx), raw, System.currentTimeMillis());
    }

    /** The message center shows a prompt card with its action line. */
    @Test
    public void officialChatShowsMessageCenterRows() throws Exception {
        StandIn.logIn("5550602");
        prompt(1, "Read the news", "http://127.0.0.1/news");
        final RecyclerView list = open("10003", 1);
        assertTrue(shown(list.getChildAt(0)), shown(list.getChildAt(0)).contains("Read the news|" + ctx.getString(R.string.prompt_bottom_click_to_view)));
    }

    /** A friend request Bob sends shows in the request inbox under his name. */
    @Test
    public void requestHistoryListsReceivedRequest() throws Exception {
        final JSONObject bob = call("l", "p", "5550601", "v", "pw", "pw", "5550601");
        StandIn.logIn("5550603");
        call("updateprofile", "s", bob.getString("sid"), "n", "Bob");
        final String b = bob.getString("h");
        call("sop", "s", bob.getString("sid"), "gt", "add_buddy", "h", OptionStore.getCurrentId(ctx), "t", "1", "n", "hi");
        await(() -> StandIn.rows("10004", "n://" + b) == 1);
        final RecyclerView list = open("10004", 1);
        assertTrue(shown(list.getChildAt(0)), shown(list.getChildAt(0)).contains("Bob"));
    }

    /** Claiming a bonus card calls its URL at the stand-in and marks the row seen; a second tap does nothing. */
    @Test
    public void promptClaimCallsCardUrlAndMarksSeen() throws Exception {
        StandIn.logIn("5550604");
        prompt(3, "Your bonus", System.getProperty("hala.server") + "/cdbn?s=" + BaseRequest.sessionId);
        final RecyclerView list = open("10003", 1);
        list.getChildAt(0).performClick();
        await(() -> status() == 2);
        assertEquals(2, status());
        assertEquals(195, call("cdbn", "s", BaseRequest.sessionId).getInt("r")); // claimed today
    }

    private int status() {
        try (Cursor c = ctx.getContentResolver().query(AimPadContract.CONTENT_URI, new String[]{"myself"},
                "title=?", new String[]{String.valueOf("10003".hashCode())}, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }
}
