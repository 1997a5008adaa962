package live.hala.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import app.home.tabs.ContactsFragment;

import app.match.ContactSync;

import contacts.ContactEntry;

import live.hala.HalaActivity;
import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Pair;

import com.velbetro.sayhi.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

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

    /**
     * A phone-book number that belongs to a user is matched to that user; the other is left to
     * invite, and the Contacts tab offers it an SMS invitation.
     */
    @Test
    public void matchesPhoneBookNumbers() {
        Context c = ApplicationProvider.getApplicationContext();
        Robolectric.buildContentProvider(PhoneBook.class).create("com.android.contacts");
        shadowOf((Application) c).grantPermissions(Manifest.permission.READ_CONTACTS);
        String carol = Pair.create(c, "+12025550702");
        Pair.login(c, "+12025550701");
        Robolectric.setupActivity(ContactsFinderActivity.class);
        Pair.await(() -> ContactSync.getInstance().results.size() == 2);
        for (ContactEntry e : ContactSync.getInstance().results) {
            if (e.name.equals("Carol")) assertEquals(carol, e.uuid);
            else assertNull(e.uuid);
        }

        Intent sms = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:+12025550799"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "sms.app";
        app.activityInfo.name = "Sms";
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(sms, app);
        HalaActivity home = Robolectric.setupActivity(HalaActivity.class);
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2);
        Pair.settle();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactsFragment) {
                RecyclerView list = (RecyclerView) f.getView();
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (((ContactsFragment) f).getAdapter().getItem(list.getChildAdapterPosition(list.getChildAt(i))) instanceof ContactEntry) {
                        list.getChildAt(i).performClick();
                    }
                }
            }
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_action).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals("smsto:+12025550799", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }
}
