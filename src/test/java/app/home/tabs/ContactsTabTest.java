/*
 * Robolectric tests of the home screen's contacts tab. Users.contactsTab returns the tab and
 * Users.contacts its ids in row order, so an id's index gives its position for findViewByPosition.
 * One test removes a befriended account through the long-press remove mark and the confirm dialog,
 * then checks a newly fetched tab. The other pages away until the tab's view is destroyed, then
 * back, and checks that the new list shows its rows.
 */
package app.home.tabs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(StandInRunner.class)
public class ContactsTabTest {

    /** The tab lists the friend and the voice mate; the row's remove mark, confirmed, takes the friend away. */
    @Test
    public void listsFriendsAndRemovesOne() {
        Users.logIn("5557801");
        final String[] b = Users.befriend(Users.other("5557802"));
        final ContactsFragment tab = Users.contactsTab();
        final RecyclerView list = (RecyclerView) tab.getView();
        // Waits until the friend is listed and its row is bound, because findViewByPosition
        // returns null for a position with no view.
        Users.waitFor(() -> Users.contacts(tab).contains(b[0]) && list.getLayoutManager().findViewByPosition(Users.contacts(tab).indexOf(b[0])) != null);
        final List<String> rows = Users.contacts(tab);
        assertTrue(rows.contains("chatgpt"));

        list.getLayoutManager().findViewByPosition(rows.indexOf(b[0])).performLongClick();
        // The row is looked up again after the long press so the remove mark is taken from the row
        // view currently at that position.
        final View remove = list.getLayoutManager().findViewByPosition(rows.indexOf(b[0])).findViewById(R.id.bt_remove);
        Users.waitFor(() -> remove.getVisibility() == View.VISIBLE);
        remove.performClick();
        // The remove mark only opens a dialog; its action button confirms the removal.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_action).performClick();
        Users.waitFor(() -> !Users.contacts(tab).contains(b[0]));
        final ContactsFragment again = Users.contactsTab();
        // The fixed row is waited for first so the new tab's list has loaded before the removed
        // id's absence is asserted.
        Users.waitFor(() -> Users.contacts(again).contains("chatgpt"));
        assertFalse(Users.contacts(again).contains(b[0]));
    }

    /** Back from History, which destroyed the tab's list (the pager keeps one page each side), the new list shows the rows again. */
    @Test
    public void listsRowsAgainAfterItsViewIsRecreated() {
        Users.logIn("5557803");
        final ContactsFragment tab = Users.contactsTab();
        final ViewPager pager = tab.getActivity().findViewById(R.id.viewpager);
        Users.waitFor(() -> Users.contacts(tab).contains("chatgpt"));
        // Page 0 lies two pages from the contacts tab at page 2, beyond the one-page limit on each
        // side, so the tab's view is destroyed.
        pager.setCurrentItem(0);
        Users.waitFor(() -> tab.getView() == null);
        pager.setCurrentItem(2);
        Users.waitFor(() -> tab.getView() != null);

        final RecyclerView list = (RecyclerView) tab.getView();
        // The new list is measured and laid out by the test itself so its rows are bound before
        // findViewByPosition is asked.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        assertNotNull("Voice Mate row", list.getLayoutManager().findViewByPosition(Users.contacts(tab).indexOf("chatgpt")));
    }
}
