package live.aha.n;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.velbetro.sayhi.ServerStub;

import live.hala.profile.HalaProfileOthersActivity;
import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Pair;

import com.velbetro.sayhi.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(StandInRunner.class)
public class AddBuddyTest {

  @After
  public void logOut() {
    StandIn.logOut();
  }

  /** Sets a username through the activity; returns the toast shown. */
  static String setUsername(SetMyUsernameActivity screen, String name) {
    ((EditText) screen.findViewById(R.id.et)).setText(name);
    screen.findViewById(R.id.bt_set_user_name).performClick();
    Pair.await(() -> ShadowToast.getLatestToast() != null);
    return ShadowToast.getTextOfLatestToast();
  }

  /** The hub asks for an own username first, then finds a user by theirs and opens the profile. */
  @Test
  public void findByUsernameAfterSettingOwn() {
    Context c = ApplicationProvider.getApplicationContext();
    Pair.create(c, "5557301");
    String b = Pair.create(c, "5557302");
    Pair.login(c, "5557302");
    assertEquals(c.getString(R.string.action_succeed), setUsername(Robolectric.setupActivity(SetMyUsernameActivity.class), " Bobby9"));

    Pair.login(c, "5557301");
    AddBuddyZeroActivity hub = Robolectric.setupActivity(AddBuddyZeroActivity.class);
    hub.findViewById(R.id.bt_by_username).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.bt_action).performClick();
    Intent next = shadowOf(hub).getNextStartedActivity();
    assertEquals(SetMyUsernameActivity.class.getName(), next.getComponent().getClassName());
    ShadowToast.reset();
    assertEquals(c.getString(R.string.action_succeed), setUsername(Robolectric.buildActivity(SetMyUsernameActivity.class, next).setup().get(), "alice7"));
    assertEquals("alice7", ServerStub.lastAccountId);

    hub.findViewById(R.id.bt_by_username).performClick();
    next = shadowOf(hub).getNextStartedActivity();
    AddBuddyActivity find = Robolectric.buildActivity(AddBuddyActivity.class, next).setup().get();
    // With a username of one's own the set-username button stays hidden.
    assertEquals(View.GONE, find.findViewById(R.id.bt_set_user_name).getVisibility());
    find.onQueryTextSubmit("BOBBY9 ");
    Pair.await(find::isFinishing);
    next = shadowOf(find).getNextStartedActivity();
    assertEquals(HalaProfileOthersActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(b, next.getStringExtra("live.aha.dt"));
  }

  /** A taken or too short username is refused; an unknown one finds nobody. */
  @Test
  public void usernameErrors() {
    Context c = ApplicationProvider.getApplicationContext();
    Pair.create(c, "5557311");
    Pair.login(c, "5557312");
    assertEquals(c.getString(R.string.action_succeed), setUsername(Robolectric.setupActivity(SetMyUsernameActivity.class), "carol5"));
    Pair.login(c, "5557311");
    ShadowToast.reset();
    assertEquals(c.getString(R.string.error_set_my_username_too_short), setUsername(Robolectric.setupActivity(SetMyUsernameActivity.class), "ab1"));
    ShadowToast.reset();
    assertEquals(c.getString(R.string.error_duplicate_username), setUsername(Robolectric.setupActivity(SetMyUsernameActivity.class), "carol5"));

    AddBuddyActivity find = Robolectric.setupActivity(AddBuddyActivity.class);
    ShadowToast.reset();
    find.onQueryTextSubmit("nobody77");
    Pair.await(() -> ShadowToast.getLatestToast() != null);
    assertEquals(c.getString(R.string.error_no_user_found), ShadowToast.getTextOfLatestToast());
  }
}
