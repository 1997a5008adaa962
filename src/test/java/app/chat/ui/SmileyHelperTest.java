package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.request.SendMessageRequest;
import chat.ChatCursorAdapter;
import com.velbetro.sayhi.ChatActivity;
import com.velbetro.sayhi.IMWrapper;
import live.aha.n.SmileySettingsActivity;
import live.hala.R;
import live.hala.Pair;
import live.hala.StandInRunner;
import live.hala.Users;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(StandInRunner.class)
public class SmileyHelperTest {

    @After
    public void logOut() {
        Users.logOut();
    }

    @Test
    public void aReceivedStampSavedToRecentSendsFromThePanel() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final String me = Users.signUp("5558501");
        final String[] bob = Users.other("5558502");
        Pair.befriend(RuntimeEnvironment.getApplication(), "5558501", me, "5558502", bob[0]);
        Users.as(bob, () -> new SendMessageRequest(app, me, "W://STAMP_hearts_1", null, System.currentTimeMillis(), false)).execute();
        Users.waitFor(() -> IMWrapper.getBuddyByHiNo(app, bob[0]) != null);
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("live.aha.dt", bob[0])).setup().get();
        final RecyclerView list = chat.findViewById(android.R.id.list);
        final ChatCursorAdapter adapter = chat.getAdapter();
        Users.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);

        // Save from the message menu puts the stamp among the recent ones.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        final ListView menu = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        menu.performItemClick(null, 1, 1);

        chat.findViewById(android.R.id.custom).performClick();
        chat.findViewById(R.id.bt_recent_animations).performClick();
        final ViewPager pager = chat.findViewById(R.id.pager);
        Users.waitFor(() -> pager.getChildCount() > 0 && ((ViewGroup) pager.getChildAt(0)).getChildCount() > 0);
        ((ViewGroup) pager.getChildAt(0)).getChildAt(0).performClick();

        Users.waitFor(() -> adapter.getItemCount() == 2 && adapter.isSent(1) && !adapter.isFailed(1));
        assertEquals("W://STAMP_hearts_1", adapter.getText(1));
        assertTrue(Users.events(bob).contains("W:\\/\\/STAMP_hearts_1"));

        // The settings button opens the sticker-pack settings, whose answer returns to the panel.
        chat.findViewById(android.R.id.custom).performClick();
        chat.findViewById(R.id.bt_smiley_settings).performClick();
        final ShadowActivity.IntentForResult settings = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(994, settings.requestCode);
        final SmileySettingsActivity screen = Robolectric.buildActivity(SmileySettingsActivity.class, settings.intent).setup().get();
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
