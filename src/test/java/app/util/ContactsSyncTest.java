/*
 * Robolectric test of ContactsSync. After one account befriends another, logging in as the second
 * must store the first in the phonebook and buddy providers and in the haveME preference. After
 * those rows are deleted, an incremental fetchContacts must bring them back.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import live.hala.StandInRunner;
import live.hala.Users;

import notesdb.BuddyPadContract;
import notesdb.PhonebookPadContract;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(StandInRunner.class)
public class ContactsSyncTest {

    /** The login fetches the whole friend list; an incremental sync fetches unknown friends. */
    @Test
    public void loginFetchesFriendList() {
        Context c = ApplicationProvider.getApplicationContext();
        String a = Users.logIn("5557501");
        Users.befriend(Users.other("5557502"));

        Users.logIn("5557502");
        // Waits for the login's sync to store the friend's phonebook row, keyed by its id in _id.
        Users.waitFor(() -> Users.count(PhonebookPadContract.CONTENT_URI, "_id=?", a) == 1);
        assertEquals(1, Users.count(BuddyPadContract.CONTENT_URI, "hino=?", a));
        assertTrue(c.getSharedPreferences("rxs", 0).getString("haveME", "").contains(a));

        c.getContentResolver().delete(BuddyPadContract.CONTENT_URI, "hino=?", new String[] {a});
        // All phonebook rows and the friend's buddy row are removed, so the sync has to fetch the
        // friend again.
        c.getContentResolver().delete(PhonebookPadContract.CONTENT_URI, null, null);
        final int[] code = {-1};
        // Passing false runs the incremental sync, whose listener status 0 is the expected result;
        // -1 marks no answer yet.
        ContactsSync.getInstance().fetchContacts(c, false, (s, o) -> code[0] = s);
        Users.waitFor(() -> code[0] != -1);
        assertEquals(0, code[0]);
        assertEquals(1, Users.count(BuddyPadContract.CONTENT_URI, "hino=?", a));
        assertEquals(1, Users.count(PhonebookPadContract.CONTENT_URI, "_id=?", a));
    }
}
