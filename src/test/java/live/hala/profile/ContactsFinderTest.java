package live.hala.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import app.match.ContactSync;

import contacts.ContactEntry;

import live.hala.StandInRunner;
import live.hala.Users;

import com.velbetro.sayhi.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(StandInRunner.class)
public class ContactsFinderTest {

  @After
  public void logOut() {
    StandIn.logOut();
  }

  /** The device's phone book (ContactsContract phones): two people. */
  public static class PhoneBook extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
      MatrixCursor c = new MatrixCursor(projection);
      c.addRow(new Object[] {"Carol", "(202) 555-0702"});
      c.addRow(new Object[] {"Dave", "(202) 555-0799"});
      return c;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
  }

  /** A phone-book number that belongs to a user is matched to that user; the other is left to invite. */
  @Test
  public void matchesPhoneBookNumbers() {
    Context c = ApplicationProvider.getApplicationContext();
    Robolectric.buildContentProvider(PhoneBook.class).create("com.android.contacts");
    shadowOf((Application) c).grantPermissions(Manifest.permission.READ_CONTACTS);
    String carol = Users.create(c, "+12025550702");
    Users.login(c, "+12025550701");
    Robolectric.setupActivity(ContactsFinderActivity.class);
    Users.await(() -> ContactSync.getInstance().results.size() == 2);
    for (ContactEntry e : ContactSync.getInstance().results) {
      if (e.name.equals("Carol")) assertEquals(carol, e.uuid);
      else assertNull(e.uuid);
    }
  }
}
