/*
 * Seeds a logged-in user's chat with 101 incoming messages from a befriended second user, then
 * drives the history screen to check that it shows them a hundred per page. bobSendsLines does
 * that shared setup. The first test opens history from the chat's button and checks page one, the
 * header layout and the step to page two. The second starts history straight from an intent and
 * recreates it before paging, so the page controls must keep working after recreation. Both poll
 * with Users.waitFor because loading finishes asynchronously.
 */
package com.velbetro.sayhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import app.request.SendMessageRequest;
import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(StandInRunner.class)
public class HistoryActivityTest {

    /** I log in as {@code me}; my new friend Bob sends me "line 1" to "line 101", stored here. */
    private static String[] bobSendsLines(String me, String other) throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // Logging in first yields the id that each message below is addressed to.
        final String myId = Users.logIn(me);
        final String[] bob = Users.befriend(Users.other(other));
        // 101 messages is one more than a page, so paging gives pages of 100 and 1.
        for (int i = 1; i <= 101; i++) {
            final String text = "line " + i;
            // Each request runs as the friend, so the messages arrive as incoming for the
            // logged-in user.
            Users.as(bob, () -> new SendMessageRequest(app, myId, text, null, System.currentTimeMillis(), false)).execute();
        }
        // Holds the test until all 101 rows are stored for the friend, so no screen reads a
        // partial history.
        Users.waitFor(() -> Users.rows(bob[0], null) == 101);
        return bob;
    }

    @Test
    public void historyOpensFromTheChatAndPagesByAHundred() throws Exception {
        final String[] bob = bobSendsLines("5558401", "5558402");

        final ChatActivity chat = Users.chat(bob[0]);
        chat.findViewById(R.id.bt_view_history).performClick();
        // The click only queues an intent; building the activity from that intent is what opens
        // history.
        final HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        final RecyclerView list = history.findViewById(android.R.id.list);
        final TextView page = history.findViewById(android.R.id.secondaryProgress);
        // 101 rows at 100 per page give two pages, so page one holds 100 items and reads "1/2".
        Users.waitFor(() -> list.getAdapter().getItemCount() == 100 && "1/2".equals(page.getText().toString()));
        // Oldest first: page one starts with the first line sent.
        assertEquals("line 1", history.getAdapter().getText(0));
        final TextView title = history.findViewById(R.id.tv_title); // the header reads the chat's title alone
        // The header's own title view has a width while the action bar's built-in title is
        // switched off.
        assertTrue(title.getWidth() > 0 && (history.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) == 0);
        final TextView last = history.findViewById(android.R.id.selectAll); // the page bar's last control fits its label
        // The label's measured text plus left and right padding must fit in the control's width.
        assertTrue(last.getWidth() >= last.getPaint().measureText(">|") + last.getCompoundPaddingLeft() + last.getCompoundPaddingRight());

        // In this screen the control with the message id steps to the next page.
        history.findViewById(android.R.id.message).performClick();
        // Page two holds the single remaining row, 101 minus 100, which is the last line sent.
        Users.waitFor(() -> list.getAdapter().getItemCount() == 1 && "2/2".equals(page.getText().toString()));
        assertEquals("line 101", history.getAdapter().getText(0));
    }

    @Test
    public void thePageButtonsStillPageAfterTheScreenIsRecreated() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final String[] bob = bobSendsLines("5558411", "5558412");

        final ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class,
                new Intent(app, HistoryActivity.class).putExtra("live.aha.dt", bob[0])).setup();
        // recreate destroys and rebuilds the activity, so get() below returns the new instance,
        // whose page buttons must work.
        controller.recreate();
        final HistoryActivity history = controller.get();
        final RecyclerView list = history.findViewById(android.R.id.list);
        final TextView page = history.findViewById(android.R.id.secondaryProgress);
        Users.waitFor(() -> list.getAdapter().getItemCount() == 100 && "1/2".equals(page.getText().toString()));
        history.findViewById(android.R.id.message).performClick();
        Users.waitFor(() -> list.getAdapter().getItemCount() == 1 && "2/2".equals(page.getText().toString()));
        assertEquals("line 101", history.getAdapter().getText(0));
    }
}
