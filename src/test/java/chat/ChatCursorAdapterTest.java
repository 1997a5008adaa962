/*
 * Tests of how chat messages are classified and stored. MessageParser.getMessageType and
 * ChatDataHelper.getMessageTypeCode are checked against fixed tables for each message prefix,
 * outgoing and incoming. The other tests write rows into the AimPad provider, keyed by the chat
 * id's hashCode in the title column. They read back the myself column as a string of digits per
 * chat.
 */
package chat;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.MessageParser;
import chat.model.Buddy;
import com.velbetro.sayhi.ChatActivity;
import com.velbetro.sayhi.ChatDataHelper;
import live.hala.StandInRunner;
import live.hala.Users;
import notesdb.AimPadContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(StandInRunner.class)
public class ChatCursorAdapterTest {

    /**
     * Concatenates the myself values of one chat's rows in _id order, so three rows with 1, 1 and
     * 6 read "116".
     */
    private static String statuses(ContentResolver cr, String id) {
        final StringBuilder s = new StringBuilder();
        try (Cursor c = cr.query(AimPadContract.CONTENT_URI, new String[]{"myself"}, "title=?",
                new String[]{String.valueOf(id.hashCode())}, "_id ASC")) {
            while (c.moveToNext()) {
                s.append(c.getShort(0));
            }
        }
        return s.toString();
    }

    @Test
    public void messageCodesAndRowTypes() {
        final String[] notes = {"hi", "d://x", "g://gift~1", "p://a.jpg", "s://sys", "W://STAMP_a_1", "o://{}", "c://3/0",
                "n://1", "a://", "m://1~2~3", "G://x", "x://new"};
        final int[] types = {0, 0, 1, 3, 6, 12, 13, 24, 25, 26, 27, 28, 11};
        for (int i = 0; i < notes.length; i++) {
            assertEquals(notes[i], types[i], MessageParser.getMessageType(notes[i]));
        }
        // Outgoing and incoming bubbles of each kind; prompts and system texts have one row type.
        final String[] rows = {"hi", "W://STAMP_a_1", "p://a.jpg", "c://3/0", "g://gift~1", "G://x", "x://new", "o://{}", "s://sys"};
        final int[] mine = {1, 0, 9, 12, 18, 21, 5, 4, 11};
        final int[] theirs = {3, 2, 10, 15, 19, 22, 6, 4, 11};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], mine[i], ChatDataHelper.getMessageTypeCode(rows[i], true));
            assertEquals(rows[i], theirs[i], ChatDataHelper.getMessageTypeCode(rows[i], false));
        }
    }

    @Test
    public void pendingRowsAreMarkedSentOrSeenPerChatOnly() {
        final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Chat 100701 gets rows with statuses 0, 1 and 6; chat 100702 gets one row with 0 to show
        // the marking stays per chat.
        ChatDataHelper.insertMessageIfNew(cr, "100701", "a", (short) 0, 1000);
        ChatDataHelper.insertMessageIfNew(cr, "100701", "b", (short) 1, 2000);
        ChatDataHelper.insertMessageIfNew(cr, "100701", "c", (short) 6, 3000);
        ChatDataHelper.insertMessageIfNew(cr, "100702", "d", (short) 0, 1000);

        // Marking sent turns 0 into 1 and leaves 1 and 6, giving "116"; marking seen then turns
        // each 1 into 2, giving "226".
        ChatDataHelper.markPendingAsSent(cr, "100701".hashCode());
        assertEquals("116", statuses(cr, "100701"));
        ChatDataHelper.markPendingAsSeen(cr, "100701".hashCode());
        assertEquals("226", statuses(cr, "100701"));
        assertEquals("0", statuses(cr, "100702"));
    }

    @Test
    public void aTimeHeaderShowsWhenMoreThanEightMinutesPassedAndShownRowsAreSeen() {
        final Context app = RuntimeEnvironment.getApplication();
        final ContentResolver cr = app.getContentResolver();
        Users.logIn("5558701");
        final Buddy bob = new Buddy("100799", "Bob", 1);
        bob.setLastSeen(System.currentTimeMillis());
        ChatDataHelper.refreshBuddy(cr, bob);
        // Messages start an hour back so all three lie in the past.
        final long t0 = System.currentTimeMillis() - 3600000;
        // The first gap is exactly 480000 ms, eight minutes, so row 1 shows no header; the second
        // is 480001 ms, just over, so row 2 does.
        final long[] times = {t0, t0 + 480000, t0 + 960001};
        for (long t : times) {
            ChatDataHelper.insertMessageIfNew(cr, bob.getBuddyId(), "at " + t, (short) 0, t);
        }
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("live.aha.dt", bob.getBuddyId())).setup().get();
        final RecyclerView list = chat.findViewById(android.R.id.list);
        // Waits until all three rows are bound.
        Users.waitFor(() -> list.findViewHolderForAdapterPosition(2) != null);

        final int[] shown = {View.VISIBLE, View.GONE, View.VISIBLE};
        for (int i = 0; i < 3; i++) {
            assertEquals("row " + i, shown[i], list.findViewHolderForAdapterPosition(i).itemView.findViewById(android.R.id.icon2).getVisibility());
        }
        // Opening the chat marks all three received rows seen, status 2 each, though they were
        // stored with 0.
        assertEquals("222", statuses(cr, bob.getBuddyId()));
    }
}
