package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import live.hala.StandInRunner;
import live.hala.Pair;

import notesdb.BuddyPadContract;
import notesdb.PhonebookPadContract;

import com.velbetro.sayhi.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(StandInRunner.class)
public class ContactsSyncTest {

    @After
    public void logOut() {
        StandIn.logOut();
    }

    /** The login fetches the whole friend list; an incremental sync fetches unknown friends. */
    @Test
    public void loginFetchesFriendList() {
        Context c = ApplicationProvider.getApplicationContext();
        String a = Pair.create(c, "5557501");
        String b = Pair.create(c, "5557502");
        Pair.befriend(c, "5557501", a, "5557502", b);

        Pair.login(c, "5557502");
        Pair.await(() -> Pair.count(c, PhonebookPadContract.CONTENT_URI, "_id=?", a) == 1);
        assertEquals(1, Pair.count(c, BuddyPadContract.CONTENT_URI, "hino=?", a));
        assertTrue(c.getSharedPreferences("rxs", 0).getString("haveME", "").contains(a));

        c.getContentResolver().delete(BuddyPadContract.CONTENT_URI, "hino=?", new String[] {a});
        c.getContentResolver().delete(PhonebookPadContract.CONTENT_URI, null, null);
        final int[] code = {-1};
        ContactsSync.getInstance().fetchContacts(c, false, (s, o) -> code[0] = s);
        Pair.await(() -> code[0] != -1);
        assertEquals(0, code[0]);
        assertEquals(1, Pair.count(c, BuddyPadContract.CONTENT_URI, "hino=?", a));
        assertEquals(1, Pair.count(c, PhonebookPadContract.CONTENT_URI, "_id=?", a));
    }
}
