package app.home.tabs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import chat.model.Buddy;

import java.util.ArrayList;
import java.util.List;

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
public class ContactsTabTest {

  @After
  public void logOut() {
    StandIn.logOut();
  }

  /** The Contacts tab of a new main screen. */
  static ContactsFragment tab() {
    HalaActivity home = Robolectric.setupActivity(HalaActivity.class);
    ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2);
    Pair.settle();
    for (Fragment f : home.getSupportFragmentManager().getFragments()) {
      if (f instanceof ContactsFragment) return (ContactsFragment) f;
    }
    throw new AssertionError("no Contacts tab");
  }

  /** The ids of the Buddy rows the Contacts tab shows, at their positions (null for other rows). */
  static List<String> contacts(ContactsFragment tab) {
    List<String> ids = new ArrayList<>();
    for (int i = 0; i < tab.getAdapter().getItemCount(); i++) {
      Object row = tab.getAdapter().getItem(i);
      ids.add(row instanceof Buddy ? ((Buddy) row).getBuddyId() : null);
    }
    return ids;
  }

  static List<String> contacts() {
    return contacts(tab());
  }

  /** The tab lists the friend and the voice mate; the row's remove mark, confirmed, takes the friend away. */
  @Test
  public void listsFriendsAndRemovesOne() {
    Context c = ApplicationProvider.getApplicationContext();
    String a = Pair.create(c, "5557801");
    String b = Pair.create(c, "5557802");
    Pair.befriend(c, "5557801", a, "5557802", b);
    ContactsFragment tab = tab();
    List<String> rows = contacts(tab);
    assertTrue(rows.contains(b));
    assertTrue(rows.contains("chatgpt"));

    RecyclerView list = (RecyclerView) tab.getView();
    list.getLayoutManager().findViewByPosition(rows.indexOf(b)).performLongClick();
    Pair.settle();
    list.getLayoutManager().findViewByPosition(rows.indexOf(b)).findViewById(R.id.bt_remove).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.bt_action).performClick();
    Pair.await(() -> !contacts(tab).contains(b));
    assertFalse(contacts().contains(b));
  }
}
