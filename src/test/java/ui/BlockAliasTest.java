/*
 * Drives a friend's profile through alias, block and unblock, checking each step where it lands.
 * The profile helper opens the profile for an id with source 4 and waits until it has loaded. The
 * menu helper opens the profile's action menu and clicks an entry by its label, failing if none
 * matches. Blocking is checked in the contacts provider, unblocking in the block list and again on
 * the profile.
 */
package ui;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import live.aha.n.BlockListActivity;
import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Users;
import live.hala.profile.HalaProfileOthersActivity;

import notesdb.PhonebookPadContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(StandInRunner.class)
public class BlockAliasTest {

    private static HalaProfileOthersActivity profile(Context c, String id) {
        HalaProfileOthersActivity p = Robolectric.buildActivity(HalaProfileOthersActivity.class,
                new Intent(c, HalaProfileOthersActivity.class).putExtra("live.aha.dt", id).putExtra("live.aha.dt8", 4)).setup().get();
        // ReflectionHelpers.getField throws if the field does not exist, so renaming the
        // activity's "profile" field breaks this wait.
        Users.waitFor(() -> ReflectionHelpers.getField(p, "profile") != null); // the profile and its block state have come
        return p;
    }

    /** Picks an entry of the profile's action menu by its label. */
    private static void menu(HalaProfileOthersActivity p, int label) {
        p.findViewById(R.id.bt_more).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Menu items are plain strings compared with the label's text, so the label must match
            // exactly.
            if (p.getString(label).equals(list.getAdapter().getItem(i))) {
                // No row view is passed; position and id are both set to i.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no item carries the label, for example block on a profile already
        // blocked.
        throw new AssertionError("no menu entry " + p.getString(label));
    }

    /** An alias names the friend; blocking drops the friend from the contacts, unblocking clears the block list. */
    @Test
    public void aliasBlockAndUnblock() {
        Context c = ApplicationProvider.getApplicationContext();
        Users.logIn("5557601");
        // friend[0] is the id the profile opens with and the key of the friend's contacts row.
        String[] friend = Users.befriend(Users.other("5557602"));
        String b = friend[0];
        HalaProfileOthersActivity p = profile(c, b);
        menu(p, R.string.set_alias);
        Dialog alias = ShadowDialog.getLatestDialog();
        ((EditText) alias.findViewById(R.id.et)).setText("Bestie");
        // button1 is the dialog's positive button, which saves the alias.
        alias.findViewById(android.R.id.button1).performClick();
        Users.waitFor(() -> "Bestie".equals(((TextView) p.findViewById(R.id.tv_title)).getText().toString()));
        assertEquals("Bestie", ((TextView) p.findViewById(R.id.tv_title)).getText().toString());

        menu(p, R.string.ctx_block);
        // The block entry only asks for a confirmation; bt_action confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_action).performClick();
        // Blocking must remove the friend's row, keyed by _id, from the contacts provider.
        Users.waitFor(() -> Users.count(PhonebookPadContract.CONTENT_URI, "_id=?", b) == 0);
        assertEquals(0, Users.count(PhonebookPadContract.CONTENT_URI, "_id=?", b));

        BlockListActivity blocked = Robolectric.setupActivity(BlockListActivity.class);
        RecyclerView list = blocked.findViewById(R.id.list);
        Users.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        // A long press is what reveals the row's remove button.
        list.getChildAt(0).performLongClick();
        Users.waitFor(() -> list.getChildAt(0).findViewById(R.id.bt_remove).getVisibility() == View.VISIBLE);
        list.getChildAt(0).findViewById(R.id.bt_remove).performClick();
        Users.waitFor(() -> list.getAdapter().getItemCount() == 0);
        // A fresh activity reloads from storage, so an empty list here shows the unblock was
        // stored and not only dropped from the adapter.
        BlockListActivity again = Robolectric.setupActivity(BlockListActivity.class);
        Users.waitFor(() -> again.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE); // loaded, no rows
        assertEquals(0, ((RecyclerView) again.findViewById(R.id.list)).getAdapter().getItemCount());
        menu(profile(c, b), R.string.ctx_block); // offered again: not blocked any more
    }
}
