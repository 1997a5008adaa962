package live.aha.nprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import notesdb.AimPadContract;
import notesdb.BuddyPadContract;
import notesdb.GroupPadContract;
import notesdb.RecentPadContract;

import live.hala.Tracking;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import live.hala.StandInRunner;

@RunWith(StandInRunner.class)
public class NotesProviderTest {

    private ContentResolver cr;

    @Before
    public void setUp() {
        Robolectric.buildContentProvider(ChatProvider.class).create("live.hala.provider.AimPad");
        Robolectric.buildContentProvider(ChatProvider.class).create("live.hala.provider.GroupPad");
        Robolectric.buildContentProvider(BuddyProvider.class).create("live.hala.provider.BuddyPad");
        Robolectric.buildContentProvider(RecentProvider.class).create("live.hala.provider.RecentPad");
        cr = ApplicationProvider.getApplicationContext().getContentResolver();
    }

    /** What the app does when another user logs in. */
    private static void switchUser(String id) {
        Tracking.initUserTables(ApplicationProvider.getApplicationContext(), id);
    }

    private static ContentValues note(int title, String text, long created) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("note", text);
        v.put("myself", 0);
        v.put("created", created);
        return v;
    }

    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = cr.query(uri, new String[]{"_id"}, selection, args.length == 0 ? null : args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void chatUrisSelectRowsAndTitles() {
        switchUser("1");
        Uri row = cr.insert(AimPadContract.CONTENT_URI, note("a".hashCode(), "hi", 10));
        cr.insert(AimPadContract.CONTENT_URI, note("b".hashCode(), "yo", 11));
        cr.insert(AimPadContract.CONTENT_URI, note("b".hashCode(), "again", 12));
        assertEquals("live.hala.provider.AimPad", row.getAuthority());

        // A title URI lists one chat (negative hash codes too) in arrival order.
        Uri chatB = AimPadContract.CONTENT_URI.buildUpon().appendPath("title").appendPath("" + "b".hashCode()).build();
        try (Cursor c = cr.query(chatB, new String[]{"note"}, null, null, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("yo", c.getString(0));
        }
        assertEquals(1, count(chatB, "created=?", "12"));

        // A row URI narrows a selection to that row; the caller's selection still applies.
        ContentValues seen = new ContentValues();
        seen.put("myself", 2);
        assertEquals(0, cr.update(row, seen, "myself>0", null));
        assertEquals(1, cr.update(row, seen, null, null));
        assertEquals(1, count(AimPadContract.CONTENT_URI, "myself=2"));
        assertEquals(1, cr.delete(row, null, null));
        assertEquals(2, count(AimPadContract.CONTENT_URI, null));

        // Group messages live in their own table under the GroupPad authority.
        ContentValues g = new ContentValues();
        g.put("title", "g7");
        g.put("note", "hello");
        g.put("sender", "a");
        assertEquals(1, cr.bulkInsert(GroupPadContract.CONTENT_URI, new ContentValues[]{g}));
        assertEquals(1, count(GroupPadContract.CONTENT_URI, "title=?", "g7"));
        assertEquals(2, count(AimPadContract.CONTENT_URI, null));

        for (Uri bad : new Uri[]{Uri.parse("content://live.hala.provider.AimPad/other"),
                GroupPadContract.CONTENT_URI.buildUpon().appendPath("title").appendPath("1").build()}) {
            try {
                cr.query(bad, null, null, null, null);
                fail(bad.toString());
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void tablesFollowTheLoggedInUser() {
        switchUser("1");
        ContentValues buddy = new ContentValues();
        buddy.put("_id", "u1".hashCode());
        buddy.put("name", "Ann");
        cr.insert(BuddyPadContract.CONTENT_URI, buddy);
        ContentValues recent = new ContentValues();
        recent.put("_id", 5);
        recent.put("created", 1);
        cr.insert(RecentPadContract.CONTENT_URI, recent);
        // A second row with the same _id is refused, not overwritten.
        assertNull(cr.insert(RecentPadContract.CONTENT_URI, recent));
        recent.put("_id", 6);
        recent.put("created", 2);
        cr.insert(RecentPadContract.CONTENT_URI, recent);
        try (Cursor c = cr.query(RecentPadContract.CONTENT_URI, new String[]{"_id"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(6, c.getInt(0));
        }

        switchUser("2");
        assertEquals(0, count(BuddyPadContract.CONTENT_URI, null));
        assertEquals(0, count(RecentPadContract.CONTENT_URI, null));

        switchUser("1");
        assertEquals(1, count(BuddyPadContract.CONTENT_URI.buildUpon().appendPath("" + "u1".hashCode()).build(), null));
        assertEquals(2, count(RecentPadContract.CONTENT_URI, null));
    }
}
