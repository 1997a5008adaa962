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
import live.hala.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(StandInRunner.class)
public class AddBuddyTest {

    /** Sets a username through the activity; returns the toast shown. */
    static String setUsername(SetMyUsernameActivity screen, String name) {
        // Without the reset, the wait below could return at once on a toast left by an earlier
        // call.
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.et)).setText(name);
        screen.findViewById(R.id.bt_set_user_name).performClick();
        // The request is answered off the main thread, and the toast is the only sign that it has
        // finished.
        Users.waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The hub asks for an own username first (a taken or too short one is refused), then finds a
     * user by theirs and opens the profile; an unknown one finds nobody.
     */
    @Test
    public void findByUsernameAfterSettingOwn() {
        Context c = ApplicationProvider.getApplicationContext();
        String b = Users.logIn("5557302");
        // B's name is set with a leading space and accepted; the duplicate refusal of "Bobby9"
        // below shows the space does not make it a different name.
        assertEquals(c.getString(R.string.action_succeed), setUsername(Robolectric.setupActivity(SetMyUsernameActivity.class), " Bobby9"));

        Users.logIn("5557301");
        AddBuddyZeroActivity hub = Robolectric.setupActivity(AddBuddyZeroActivity.class);
        hub.findViewById(R.id.bt_by_username).performClick();
        // A has no username yet, so the hub first shows a dialog whose action leads to the
        // set-username screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_action).performClick();
        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(SetMyUsernameActivity.class.getName(), next.getComponent().getClassName());
        // The screen is built from the intent the hub started, so it sees the same extras the app
        // would pass.
        SetMyUsernameActivity own = Robolectric.buildActivity(SetMyUsernameActivity.class, next).setup().get();
        assertEquals(c.getString(R.string.error_set_my_username_too_short), setUsername(own, "ab1"));
        assertEquals(c.getString(R.string.error_duplicate_username), setUsername(own, "Bobby9"));
        assertEquals(c.getString(R.string.action_succeed), setUsername(own, "alice7"));
        assertEquals("alice7", ServerStub.lastAccountId);

        // Now that A has a username, the same button starts the search screen directly, with no
        // dialog.
        hub.findViewById(R.id.bt_by_username).performClick();
        next = shadowOf(hub).getNextStartedActivity();
        AddBuddyActivity find = Robolectric.buildActivity(AddBuddyActivity.class, next).setup().get();
        // With a username of one's own the set-username button stays hidden.
        assertEquals(View.GONE, find.findViewById(R.id.bt_set_user_name).getVisibility());
        ShadowToast.reset();
        find.onQueryTextSubmit("nobody77");
        Users.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(c.getString(R.string.error_no_user_found), ShadowToast.getTextOfLatestToast());
        // Upper case and a trailing space still find "Bobby9", so the search matches regardless of
        // case and surrounding spaces.
        find.onQueryTextSubmit("BOBBY9 ");
        // The search screen finishes itself once it has opened the profile, so finishing marks the
        // end of the lookup.
        Users.waitFor(find::isFinishing);
        next = shadowOf(find).getNextStartedActivity();
        assertEquals(HalaProfileOthersActivity.class.getName(), next.getComponent().getClassName());
        // The profile screen receives B's id under the extra "live.aha.dt".
        assertEquals(b, next.getStringExtra("live.aha.dt"));
    }
}
