/*
 * Robolectric tests of the chat screen's smiley and sticker panel. They use the shared Users
 * helpers to log in, befriend a second account and have it send messages. The first test saves a
 * received stamp from the message menu and resends it from the recent-animations page. It checks
 * the local adapter row and the other side's event log, then opens the panel's settings screen and
 * backs out of it. The second test pages through the built-in smiley pages and checks that
 * clicking each cell puts every smiley text SmileyManager knows into the input.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import chat.ChatCursorAdapter;
import com.velbetro.sayhi.ChatActivity;
import live.aha.n.SmileySettingsActivity;
import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Users;

import ui.SmileyManager;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(StandInRunner.class)
public class SmileyHelperTest {

    @Test
    public void aReceivedStampSavedToRecentSendsFromThePanel() throws Exception {
        Users.logIn("5558501");
        // The first element of the befriended account's array is the key passed to Users.chat to
        // open the conversation with it.
        final String[] bob = Users.befriend(Users.other("5558502"));
        Users.writes(bob, "W://STAMP_hearts_1");
        final ChatActivity chat = Users.chat(bob[0]);
        final RecyclerView list = chat.findViewById(android.R.id.list);
        final ChatCursorAdapter adapter = chat.getAdapter();
        // The row is bound only once the list has loaded its data, so the holder for position 0
        // can be null until then.
        Users.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);

        // Save from the message menu puts the stamp among the recent ones.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        final ListView menu = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Position 1 of the long-press dialog's list is clicked as the save entry; the test
        // depends on that menu order.
        menu.performItemClick(null, 1, 1);

        // The view with android.R.id.custom opens the smiley panel; the recent-animations button
        // then fills the pager with saved items.
        chat.findViewById(android.R.id.custom).performClick();
        chat.findViewById(R.id.bt_recent_animations).performClick();
        final ViewPager pager = chat.findViewById(R.id.pager);
        // Both the first page and its first cell must exist before the click, otherwise
        // getChildAt(0) returns null and the cast or click fails.
        Users.waitFor(() -> pager.getChildCount() > 0 && ((ViewGroup) pager.getChildAt(0)).getChildCount() > 0);
        ((ViewGroup) pager.getChildAt(0)).getChildAt(0).performClick();

        // The resent stamp becomes the second adapter row, index 1 after the received one, and it
        // must reach the sent state without being marked failed.
        Users.waitFor(() -> adapter.getItemCount() == 2 && adapter.isSent(1) && !adapter.isFailed(1));
        assertEquals("W://STAMP_hearts_1", adapter.getText(1));
        // The other side's event log holds the text JSON-escaped, so each slash appears as a
        // backslash followed by a slash.
        assertTrue(Users.events(bob).contains("W:\\/\\/STAMP_hearts_1"));

        // The settings button opens the sticker-pack settings, whose answer returns to the panel.
        chat.findViewById(android.R.id.custom).performClick();
        chat.findViewById(R.id.bt_smiley_settings).performClick();
        // getNextStartedActivityForResult returns the recorded start together with its request
        // code; 994 is the code the panel is expected to use.
        final ShadowActivity.IntentForResult settings = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(994, settings.requestCode);
        // Robolectric only records started activities, so the settings screen is built by hand
        // from the captured intent.
        final SmileySettingsActivity screen = Robolectric.buildActivity(SmileySettingsActivity.class, settings.intent).setup().get();
        // A back press must finish the settings screen, which is what returns its answer to the
        // panel.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /** Paging through the built-in smileys, every one of them can be picked into the input. */
    @Test
    public void everyBuiltInSmileyCanBePickedFromItsPage() {
        Users.logIn("5558503");
        final ChatActivity chat = Users.chat(Users.befriend(Users.other("5558504"))[0]);
        // The custom button opens the panel, showing the built-in smiley pages in the pager.
        chat.findViewById(android.R.id.custom).performClick();
        final ViewPager pager = chat.findViewById(R.id.pager);
        final EditText input = chat.findViewById(R.id.et);
        Users.waitFor(() -> pager.getChildCount() > 0);
        final Set<String> picked = new HashSet<>();
        for (int p = 0; p < pager.getAdapter().getCount(); p++) {
            // Switching without smooth scrolling makes the page current at once; the inner loop
            // then covers every page the pager currently holds as a child.
            pager.setCurrentItem(p, false);
            for (int i = 0; i < pager.getChildCount(); i++) {
                final RecyclerView page = (RecyclerView) pager.getChildAt(i);
                // The page is measured and laid out by the test itself so its cells get view
                // holders; without this findViewHolderForAdapterPosition can return null.
                page.measure(1000, 1000);
                page.layout(0, 0, 1000, 1000);
                for (int cell = 0; cell < page.getAdapter().getItemCount() - 1; cell++) { // the last cell deletes
                    // The input is cleared before each click so its text afterwards is exactly the
                    // one picked smiley.
                    input.setText("");
                    page.findViewHolderForAdapterPosition(cell).itemView.performClick();
                    picked.add(input.getText().toString());
                }
            }
        }
        final Set<String> missing = new HashSet<>();
        // The expected set is built from every index of smileyResIds, using the text SmileyManager
        // gives for that index.
        for (int i = 0; i < SmileyManager.smileyResIds.length; i++) {
            missing.add(SmileyManager.getInstance(chat).getText(i));
        }
        // Anything left after removing the picked texts was never reached from a page, and the
        // assertion prints it.
        missing.removeAll(picked);
        assertEquals(new HashSet<String>(), missing);
    }
}
