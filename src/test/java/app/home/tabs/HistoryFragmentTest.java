package app.home.tabs;

import static live.aha.n.SoloCallTest.app;
import static live.aha.n.SoloCallTest.b;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
import com.velbetro.sayhi.StandIn;

import app.chat.OptionStore;

import live.aha.n.SoloCallTest;
import live.aha.n.SoloCallingActivity;
import live.hala.HalaActivity;
import live.hala.R;
import live.hala.StandInRunner;

import notesdb.MatchHistoryPadContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(StandInRunner.class)
public class HistoryFragmentTest {

    @After
    public void logout() {
        StandIn.logOut();
    }

    /** Two call records with B: the Calls tab lists them, calls B back from one, deletes the other. */
    @Test
    public void callsTabListsCallsBackAndDeletes() throws Exception {
        SoloCallTest.login();
        SoloCallTest.befriendBob();
        final Buddy bob = IMWrapper.getBuddyByHiNo(app, b);
        ChatDataHelper.insertBuddy(app.getContentResolver(), new UserSnapshot(bob, 6, 0, true));
        ChatDataHelper.insertBuddy(app.getContentResolver(), new UserSnapshot(bob, 2, 30, false));
        final ActivityController<HalaActivity> controller = Robolectric.buildActivity(HalaActivity.class);
        final HalaActivity main = controller.setup().get();
        SoloCallTest.idle(2);
        HistoryFragment tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HistoryFragment) {
                tab = (HistoryFragment) f;
            }
        }
        final RecyclerView list = tab.getRecyclerView();
        list.measure(0, 0);
        list.layout(0, 0, 360, 640);
        assertEquals(3, list.getAdapter().getItemCount());

        shadowOf(main).clearNextStartedActivities();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_audio_video).performClick();
        Intent call = null;
        for (int i = 0; i < 300 && (call = shadowOf(main).getNextStartedActivity()) == null; i++) {
            SoloCallTest.idle(0);
            Thread.sleep(100);
        }
        assertEquals(SoloCallingActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(b, call.getStringExtra("live.aha.dt"));

        list.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        main.findViewById(R.id.bt_edit_more).performClick();
        SoloCallTest.idle(0);
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        while (!(popup instanceof ListView)) {
            popup = ((ViewGroup) popup).getChildAt(0);
        }
        final ListView items = (ListView) popup;
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == R.id.menu_remove_selected) {
                items.performItemClick(null, i, 0);
            }
        }
        SoloCallTest.idle(1);
        list.layout(0, 0, 360, 640);
        assertEquals(2, list.getAdapter().getItemCount());
        try (Cursor c = app.getContentResolver().query(MatchHistoryPadContract.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        controller.pause().stop().destroy();
    }
}
