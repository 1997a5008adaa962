package app.home.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import chat.model.Buddy;

import java.util.ArrayList;
import java.util.List;

import live.hala.HalaActivity;
import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Pair;
import live.hala.profile.HalaProfileOthersActivity;

import com.velbetro.sayhi.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ui.BlockAliasTest;

@RunWith(StandInRunner.class)
public class ContactsTabTest {

  @After
  public void logOut() {
    StandIn.logOut();
  }

  /** The ids of the Buddy rows the Contacts tab shows. */
  static List<String> contacts() {
    HalaActivity home = Robolectric.setupActivity(HalaActivity.class);
    ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2);
    Pair.settle();
    List<String> ids = new ArrayList<>();
    for (Fragment f : home.getSupportFragmentManager().getFragments()) {
      if (f instanceof ContactsFragment) {
        for (int i = 0; i < ((ContactsFragment) f).getAdapter().getItemCount(); i++) {
          Object row = ((ContactsFragment) f).getAdapter().getItem(i);
          if (row instanceof Buddy) ids.add(((Buddy) row).getBuddyId());
        }
      }
    }
    return ids;
  }

  /** The tab lists the friend and the voice mate; removing the friend takes the row away. */
  @Test
  public void listsFriendsAndRemovesOne() {
    Context c = ApplicationProvider.getApplicationContext();
    String a = Pair.create(c, "5557801");
    String b = Pair.create(c, "5557802");
    Pair.befriend(c, "5557801", a, "5557802", b);
    List<String> rows = contacts();
    assertTrue(rows.contains(b));
    assertTrue(rows.contains("chatgpt"));

    HalaProfileOthersActivity p = BlockAliasTest.profile(c, b);
    BlockAliasTest.menu(p, R.string.ctx_remove_from_friend_list);
    ShadowDialog.getLatestDialog().findViewById(R.id.bt_action).performClick();
    Pair.await(p::isFinishing);
    assertEquals(c.getString(R.string.action_succeed), ShadowToast.getTextOfLatestToast());
    assertFalse(contacts().contains(b));
  }
}
