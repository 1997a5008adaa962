package live.hala.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.home.tabs.ContactsFragment;

import app.match.ContactSync;

import contacts.ContactEntry;

import live.hala.PhoneBook;
import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(StandInRunner.class)
public class ContactsFinderTest {

    /** The row of the Contacts tab that offers Dave, whose number is nobody's, an invitation; -1 for none. */
    private static int invite(ContactsFragment tab) {
        for (int i = 0; i < tab.getAdapter().getItemCount(); i++) {
            if (tab.getAdapter().getItem(i) instanceof ContactEntry && ((ContactEntry) tab.getAdapter().getItem(i)).name.equals("Dave")) return i;
        }
        return -1;
    }

    /**
     * A phone-book number that belongs to a user is matched to that user; the other is left to
     * invite, and the finder and the Contacts tab offer it an SMS invitation to "+1...".
     */
    @Test
    public void matchesPhoneBookNumbers() {
        Context c = ApplicationProvider.getApplicationContext();
        PhoneBook.add("Carol=(202) 555-0702,Dave=(202) 555-0799");
        shadowOf((Application) c).grantPermissions(Manifest.permission.READ_CONTACTS);
        String carol = Users.other("+12025550702")[0];
        Users.logIn("+12025550701");
        ContactsFinderActivity finder = Robolectric.setupActivity(ContactsFinderActivity.class);
        Users.waitFor(() -> ContactSync.getInstance().results.size() == 2);
        for (ContactEntry e : ContactSync.getInstance().results) {
            if (e.name.equals("Carol")) assertEquals(carol, e.uuid);
            else assertNull(e.uuid);
        }
        // Carol's Add button opens her profile; Dave, checked, gets the finder's SMS invitation
        RecyclerView found = finder.findViewById(android.R.id.list);
        int carolAt = ContactSync.getInstance().results.get(0).name.equals("Carol") ? 0 : 1;
        Users.waitFor(() -> found.getLayoutManager().findViewByPosition(1) != null);
        found.getLayoutManager().findViewByPosition(carolAt).findViewById(R.id.bt_action).performClick();
        Users.waitFor(() -> shadowOf(finder).peekNextStartedActivity() != null); // a user not cached yet is fetched first
        assertEquals(HalaProfileOthersActivity.class.getName(), shadowOf(finder).getNextStartedActivity().getComponent().getClassName());
        found.getLayoutManager().findViewByPosition(1 - carolAt).performClick();
        finder.findViewById(R.id.bt_invite).performClick();
        assertEquals("smsto:+12025550799", ((Intent) shadowOf(finder).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        ContactsFragment tab = Users.contactsTab();
        RecyclerView list = (RecyclerView) tab.getView();
        Users.waitFor(() -> invite(tab) >= 0 && list.getLayoutManager().findViewByPosition(invite(tab)) != null);
        list.getLayoutManager().findViewByPosition(invite(tab)).performClick();
        shadowOf(tab.getActivity()).clearNextStartedActivities(); // the main screen's daily bonus
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_action).performClick();
        Intent chooser = shadowOf(tab.getActivity()).getNextStartedActivity();
        assertEquals("smsto:+12025550799", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    /** A first match that fails, as without a session, is made anew when the finder opens again. */
    @Test
    public void matchesAgainAfterAFailedFirstSync() {
        Context c = ApplicationProvider.getApplicationContext();
        PhoneBook.add("Erin=(202) 555-0712");
        shadowOf((Application) c).grantPermissions(Manifest.permission.READ_CONTACTS);
        String erin = Users.other("+12025550712")[0];
        Users.logIn("+12025550711");
        ContactSync.getInstance().results.clear(); // the matches of the account before, which the process keeps
        Users.logOut();
        Robolectric.setupActivity(ContactsFinderActivity.class);
        Users.waitFor(() -> c.getString(R.string.error_try_later).equals(ShadowToast.getTextOfLatestToast()));

        Users.logIn("+12025550711");
        Robolectric.setupActivity(ContactsFinderActivity.class);
        Users.waitFor(() -> ContactSync.getInstance().results.size() == 1);
        assertEquals(erin, ContactSync.getInstance().results.get(0).uuid);
    }
}
