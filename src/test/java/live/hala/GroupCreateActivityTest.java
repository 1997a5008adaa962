/*
 * Creates a group with the account's only friend and checks that the group appears in the group
 * list. The friendship is made by a server call before login. The friend is then picked in
 * GroupCreateActivity, whose subtitle counts the picks, and the create menu action ends the screen
 * with RESULT_OK. GroupListActivity then shows one group row whose member text reads "1/200".
 */
package live.hala;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

@RunWith(StandInRunner.class)
public class GroupCreateActivityTest {

    @Test
    public void groupCreatedWithAFriendListsInMyGroups() throws Exception {
        // A friend, added on another device of mine: the app's login brings it into its friends.
        final String[] friend = Users.other("5552802");
        Users.call("sop", "gt", "add_buddy", "s", Users.other("5552801")[1], "h", friend[0], "t", "4");
        Users.logIn("5552801");
        final GroupCreateActivity create = Robolectric.buildActivity(GroupCreateActivity.class).setup().get();
        final RecyclerView friends = Users.laidOut(create, R.id.fri_recyclerview);
        Users.waitFor(() -> friends.getAdapter().getItemCount() == 1);
        // This single click on the first laid-out row is what produces the "1/1" subtitle checked
        // next.
        Users.laidOut(create, R.id.fri_recyclerview).getChildAt(0).performClick();
        assertEquals("1/1", create.getSupportActionBar().getSubtitle());
        Shadows.shadowOf(create).clickMenuItem(R.id.action_create);
        Users.waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(create).getResultCode());

        final GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        final RecyclerView rows = list.findViewById(R.id.list);
        Users.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        // The member count is reached by position: the row view, its second child, then that
        // group's third child. Any change to the row's layout breaks this path.
        final TextView members = (TextView) ((ViewGroup) ((ViewGroup) Users.laidOut(list, R.id.list)
                .getChildAt(0)).getChildAt(1)).getChildAt(2);
        assertEquals("1/200", members.getText().toString());
    }
}
