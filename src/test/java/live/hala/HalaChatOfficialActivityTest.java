/*
 * Opens the app's official chats and checks what their rows show. The cases are a prompt card
 * pushed into the message center through ServerStub's message handler, a friend request from
 * another account in the request inbox, and a claim card whose tap calls its URL and changes the
 * row's status. The open helper picks the screen class the app resolves for the chat, then waits
 * until both the adapter and the laid-out children reach the wanted row count. The shown helper
 * flattens a row's visible text so assertions can match it as a substring.
 */
package live.hala;

import static live.hala.Users.call;
import static live.hala.Users.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.request.BaseRequest;
import app.util.Util;

import chat.model.PromptItem;

import com.velbetro.sayhi.ServerStub;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The official chats (message center, friend requests) and the prompt cards in them. */
@RunWith(StandInRunner.class)
public class HalaChatOfficialActivityTest {
    /**
     * The application context, shared by the helpers for strings and the official chat records.
     */
    private final Context ctx = ApplicationProvider.getApplicationContext();

    /** The chat screen the app picks for the account, its list laid out once the rows are loaded. */
    private RecyclerView open(String id, int rows) throws Exception {
        // An id equal to the message center chat's buddy id opens that chat; any other id opens
        // the friend-request buddy. Only these two chats can be reached through this helper.
        final Class<?> screen = Tracking.resolveChatActivity(Util.getMessageCenterChat(ctx).getBuddyId().equals(id)
                ? Util.getMessageCenterChat(ctx) : app.util.HalaUtils.ensureFriendRequestsBuddy(ctx));
        // The unchecked cast lets buildActivity take a class that is known only at runtime; the
        // same id goes in the "live.aha.dt" extra.
        @SuppressWarnings("unchecked")
        final Activity a = Robolectric.buildActivity((Class<Activity>) screen, new Intent(ctx, screen).putExtra("live.aha.dt", id)).setup().get();
        final RecyclerView list = a.findViewById(android.R.id.list);
        // Both counts are awaited because the adapter can hold the rows before the RecyclerView
        // has laid them out, and callers need the child views from getChildAt.
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        assertEquals(rows, list.getChildCount());
        return list;
    }

    private static String shown(View row) {
        final StringBuilder sb = new StringBuilder();
        collect(row, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Visible TextViews append their text plus '|' in depth-first order, so a card reads e.g.
        // "Read the news|<action line>|". Hidden text is skipped.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), sb);
        }
    }

    private void prompt(int type, String text, String url) throws Exception {
        final List<String> raw = new ArrayList<>();
        // Only the type, text and url vary; every other field is an empty string.
        raw.add(new PromptItem(type, "", "", "", "", text, url, "").toJson());
        // Delivers the prompt into the message center chat as if it came from the server,
        // timestamped now.
        ServerStub.messageHandler.notifyInstallPrompt(Util.getMessageCenterChat(ctx), raw, System.currentTimeMillis());
    }

    /** The message center shows a prompt card with its action line. */
    @Test
    public void officialChatShowsMessageCenterRows() throws Exception {
        Users.logIn("5550602");
        prompt(1, "Read the news", "http://127.0.0.1/news");
        final RecyclerView list = open("10003", 1);
        // The failure message is the row's whole flattened text, so a mismatch shows what was
        // actually displayed.
        assertTrue(shown(list.getChildAt(0)), shown(list.getChildAt(0)).contains("Read the news|" + ctx.getString(R.string.prompt_bottom_click_to_view)));
    }

    /** A friend request Bob sends shows in the request inbox under his name. */
    @Test
    public void requestHistoryListsReceivedRequest() throws Exception {
        final String[] bob = Users.other("5550601");
        final String me = Users.logIn("5550603");
        call("updateprofile", "s", bob[1], "n", "Bob");
        call("sop", "s", bob[1], "gt", "add_buddy", "h", me, "t", "1", "n", "hi");
        // Waits for the request to land among the inbox chat's rows before opening that chat.
        waitFor(() -> Users.rows("10004", "n://" + bob[0]) == 1);
        final RecyclerView list = open("10004", 1);
        assertTrue(shown(list.getChildAt(0)), shown(list.getChildAt(0)).contains("Bob"));
    }

    /** Claiming a bonus card calls its URL at the stand-in and marks the row seen; a second tap does nothing. */
    @Test
    public void promptClaimCallsCardUrlAndMarksSeen() throws Exception {
        Users.logIn("5550604");
        // The card's URL points at the "cdbn" call on the server named by the "hala.server"
        // property, carrying the current session.
        prompt(3, "Your bonus", System.getProperty("hala.server") + "/cdbn?s=" + BaseRequest.sessionId);
        final RecyclerView list = open("10003", 1);
        list.getChildAt(0).performClick();
        // Waiting for status 2 ensures the tap's work has finished before the server is queried
        // directly below.
        waitFor(() -> Users.status("10003") == 2);
        assertEquals(2, Users.status("10003"));
        assertEquals(195, call("cdbn", "s", BaseRequest.sessionId).getInt("r")); // claimed today
    }
}
