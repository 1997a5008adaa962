package app.home.tabs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.request.SendMessageRequest;
import com.velbetro.sayhi.ChatActivity;
import com.velbetro.sayhi.ChatDataHelper;
import common.customview.SlidingTabLayout;
import live.hala.HalaActivity;
import live.hala.R;
import live.hala.Pair;
import live.hala.StandInRunner;
import live.hala.Users;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(StandInRunner.class)
public class ChatsFragmentTest {

    @After
    public void logOut() {
        Users.logOut();
    }

    @Test
    public void aReceivedMessageShowsWithItsUnreadCountOpensTheChatAndIsMarkedRead() throws Exception {
        final String me = Users.signUp("5558201");
        final String[] bob = Users.other("5558202");
        Pair.befriend(RuntimeEnvironment.getApplication(), "5558201", me, "5558202", bob[0]);
        final HalaActivity home = Robolectric.buildActivity(HalaActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        Users.waitFor(() -> home.findViewById(R.id.list_recent) != null);
        final RecyclerView list = home.findViewById(R.id.list_recent);

        for (String text : new String[]{"hello", "are you there?"}) {
            Users.as(bob, () -> new SendMessageRequest(RuntimeEnvironment.getApplication(), me, text, null, System.currentTimeMillis(), false)).execute();
        }
        // the header, the chat, and below it the friend request that made us friends
        Users.waitFor(() -> list.getAdapter().getItemCount() == 3 && list.findViewById(android.R.id.title) != null
                && "are you there?".equals(((TextView) list.findViewById(android.R.id.title)).getText().toString()));
        final View row = list.getChildAt(1);
        assertEquals("2", ReflectionHelpers.getField(row.findViewById(R.id.iv_unread_view).getBackground(), "text").toString());

        row.performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Selected, then "Mark as read" picked from the selection menu: its two messages are read.
        final int unread = ChatDataHelper.getUnreadCount(home.getContentResolver());
        row.performLongClick();
        home.findViewById(R.id.bt_edit_more).performClick();
        ShadowLooper.idleMainLooper();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(popup instanceof ListView)) {
            popup = ((ViewGroup) popup).getChildAt(0);
        }
        final ListView items = (ListView) popup;
        for (int i = 0; i < items.getCount(); i++) {
            if ("Mark as read".equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                items.performItemClick(null, i, 0);
            }
        }
        assertEquals(unread - 2, ChatDataHelper.getUnreadCount(home.getContentResolver()));
    }

    @Test
    public void messagesArrivingWhileTheHomeIsShownSetTheChatsTabBadge() throws Exception {
        final String me = Users.signUp("5558203");
        final String[] bob = Users.other("5558204");
        Pair.befriend(RuntimeEnvironment.getApplication(), "5558203", me, "5558204", bob[0]);
        final HalaActivity home = Robolectric.buildActivity(HalaActivity.class).setup().get();
        final ImageView badge = (ImageView) ((ViewGroup) ((SlidingTabLayout) home.findViewById(R.id.sliding_tabs)).getTabAt(1)).getChildAt(1);

        for (String text : new String[]{"hello", "are you there?"}) {
            Users.as(bob, () -> new SendMessageRequest(RuntimeEnvironment.getApplication(), me, text, null, System.currentTimeMillis(), false)).execute();
        }
        Users.waitFor(() -> badge.getBackground() != null
                && "2".equals(ReflectionHelpers.getField(badge.getBackground(), "text").toString()));
    }
}
