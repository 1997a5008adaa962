/*
 * Robolectric test of the home screen's history tab, which lists call records. It grants camera
 * and audio permissions, befriends a second account and inserts two call records for it through
 * ChatDataHelper.insertBuddy. It then finds the HistoryFragment among the home activity's
 * fragments. Clicking one record's audio/video icon must start a call to that account. Removing
 * the other record through the selection popup must leave one row in the match-history provider.
 */
package app.home.tabs;

import static live.hala.Users.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;


import chat.model.Buddy;
import chat.model.UserSnapshot;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;

import live.aha.n.SoloCallingActivity;
import live.hala.HalaActivity;
import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Users;

import notesdb.MatchHistoryPadContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(StandInRunner.class)
public class HistoryFragmentTest {

    /** Two call records with B: the Calls tab lists them, calls B back from one, deletes the other. */
    @Test
    public void callsTabListsCallsBackAndDeletes() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted beforehand, so the call button is exercised with them
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Users.logIn("5559001");
        final String b = Users.befriend(Users.other("5559002"))[0];
        final Buddy bob = IMWrapper.getBuddyByHiNo(app, b);
        ChatDataHelper.insertBuddy(app.getContentResolver(), new UserSnapshot(bob, 6, 0, true));
        // Two snapshots of the same friend give two records; with the header the adapter then
        // holds three items, the records at positions 1 and 2.
        ChatDataHelper.insertBuddy(app.getContentResolver(), new UserSnapshot(bob, 2, 30, false));
        final ActivityController<HalaActivity> controller = Robolectric.buildActivity(HalaActivity.class);
        final HalaActivity main = controller.setup().get();
        final HistoryFragment[] tab = {null};
        // The fragment may not be added yet, so each poll rescans the manager's fragments and
        // keeps the last HistoryFragment found.
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                tab[0] = f instanceof HistoryFragment ? (HistoryFragment) f : tab[0];
            }
            return tab[0] != null && tab[0].getRecyclerView().getAdapter().getItemCount() == 3;
        });
        final RecyclerView list = tab[0].getRecyclerView();
        // measure(0, 0) passes unspecified specs; the explicit 360 by 640 layout then gives the
        // rows room to be bound.
        list.measure(0, 0);
        list.layout(0, 0, 360, 640);

        // Earlier recorded activity starts are cleared so the next one belongs to the call click.
        shadowOf(main).clearNextStartedActivities();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_audio_video).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        final Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(SoloCallingActivity.class.getName(), call.getComponent().getClassName());
        // The call intent carries the friend's id in the live.aha.dt extra.
        assertEquals(b, call.getStringExtra("live.aha.dt"));

        // The long press selects the record at position 2, which the popup's remove item then
        // deletes.
        list.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        main.findViewById(R.id.bt_edit_more).performClick();
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        // The popup's content is nested in view groups; following each first child reaches the
        // ListView of menu items.
        while (!(popup instanceof ListView)) {
            popup = ((ViewGroup) popup).getChildAt(0);
        }
        final ListView items = (ListView) popup;
        for (int i = 0; i < items.getCount(); i++) {
            // The item is matched by its menu id, so a change of title text does not affect the
            // test.
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == R.id.menu_remove_selected) {
                items.performItemClick(null, i, 0);
            }
        }
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        try (Cursor c = app.getContentResolver().query(MatchHistoryPadContract.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        // Runs the activity through pause, stop and destroy so the test ends with its lifecycle
        // closed.
        controller.pause().stop().destroy();
    }
}
