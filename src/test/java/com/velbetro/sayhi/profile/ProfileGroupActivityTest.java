/*
 * Opens one group's profile from a view link as its owner, as an outsider and as a member,
 * checking the options menu each one gets, then applies to join and leaves. myGroups asks the
 * server through GroupListRequest for the logged-in user's group ids and blocks until the callback
 * has run; menu fills a throwaway PopupMenu's menu from the activity's options menu. A
 * GroupListActivity is stopped while the membership changes and restarted afterwards, to check
 * that it shows the change on return.
 */
package com.velbetro.sayhi.profile;

import static live.hala.Users.logIn;
import static live.hala.Users.newGroup;
import static live.hala.Users.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import app.request2.GroupListRequest;

import com.melrabex.chatroulette.structs.Group;

import java.util.ArrayList;
import java.util.List;

import live.hala.GroupListActivity;
import live.hala.R;
import live.hala.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(StandInRunner.class)
public class ProfileGroupActivityTest {

    /** The ids of the groups the stand-in lists as mine. */
    private static List<String> myGroups() {
        final List<String> ids = new ArrayList<>();
        // An array, so the lambda can set it; waitFor polls it until the callback has filled ids.
        final boolean[] done = {false};
        GroupListRequest.fetchMyGroups(RuntimeEnvironment.getApplication(), (c, o) -> {
            // Every element is cast to Group, so the callback's result must be a list of groups.
            for (Object g : (List<?>) o) ids.add(((Group) g).getGroupId());
            done[0] = true;
        });
        waitFor(() -> done[0]);
        return ids;
    }

    private static Menu menu(Activity a) {
        // The popup, with no anchor, only supplies an empty Menu to fill.
        final Menu m = new PopupMenu(a, null).getMenu();
        a.onCreateOptionsMenu(m);
        return m;
    }

    @Test
    public void profileByLinkAppliesAndLeavesWithTheMenuOfEachPlace() throws Exception {
        logIn("5553001");
        final Group g = newGroup();
        // The group id is the link's last path segment; every profile below opens from this same
        // link.
        final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/g/" + g.getGroupId()));
        final ProfileGroupActivity owner = Robolectric.buildActivity(ProfileGroupActivity.class, link).setup().get();
        // The id shows once the group has loaded, which is what is awaited.
        waitFor(() -> g.getGroupId().equals(((android.widget.TextView) owner.findViewById(R.id.tv_group_id)).getText().toString()));
        // The group's creator sees leave and not report.
        assertTrue(menu(owner).findItem(R.id.menu_group_leave).isVisible());
        assertFalse(menu(owner).findItem(R.id.menu_group_report).isVisible());

        // Switching user turns the same link into an outsider's view.
        logIn("5553002");
        final Context app = RuntimeEnvironment.getApplication();
        // Checks that the manifest routes the link to this activity.
        assertEquals(ProfileGroupActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        final ProfileGroupActivity profile = Robolectric.buildActivity(ProfileGroupActivity.class, link).setup().get();
        waitFor(() -> g.getGroupId().equals(((android.widget.TextView) profile.findViewById(R.id.tv_group_id)).getText().toString()));
        Menu m = menu(profile);
        assertFalse(m.findItem(R.id.menu_group_leave).isVisible());
        assertTrue(m.findItem(R.id.menu_group_report).isVisible());

        // For an outsider the report item opens a dialog with a text field; sending it makes the
        // group appear in myGroups.
        profile.onOptionsItemSelected(m.findItem(R.id.menu_group_report));
        final AlertDialog apply = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) apply.findViewById(R.id.et)).setText("let me in");
        apply.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each poll calls myGroups again, making a new request every time.
        waitFor(() -> myGroups().contains(g.getGroupId()));
        final ActivityController<GroupListActivity> list = Robolectric.buildActivity(GroupListActivity.class).setup();
        final RecyclerView rows = list.get().findViewById(R.id.list);
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        // Paused and stopped, not destroyed, so its restart below shows whether it reloads.
        list.pause().stop();

        final ProfileGroupActivity member = Robolectric.buildActivity(ProfileGroupActivity.class, link).setup().get();
        // A new profile is opened because membership is read on load; it waits until the menu
        // offers leave.
        waitFor(() -> menu(member).findItem(R.id.menu_group_leave).isVisible());
        // A RoboMenuItem carrying only the id is enough to reach the leave branch.
        member.onOptionsItemSelected(new RoboMenuItem(R.id.menu_group_leave));
        waitFor(member::isFinishing);
        // Leaving finishes the activity with result code 1.
        assertEquals(1, Shadows.shadowOf(member).getResultCode());
        assertFalse(myGroups().contains(g.getGroupId()));
        // My groups, shown again after the leave, no longer lists it.
        list.restart().resume();
        // The one group is gone, so the list drops from 1 to 0.
        waitFor(() -> rows.getAdapter().getItemCount() == 0);
    }
}
