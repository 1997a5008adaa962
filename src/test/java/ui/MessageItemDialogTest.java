package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.MessageParser;
import app.request.BlockRequest;
import app.request.SendMessageRequest;
import chat.ChatCursorAdapter;
import com.velbetro.sayhi.ChatActivity;
import com.velbetro.sayhi.IMWrapper;
import live.hala.R;
import live.hala.Pair;
import live.hala.StandInRunner;
import live.hala.Users;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(StandInRunner.class)
public class MessageItemDialogTest {

    @After
    public void logOut() {
        Users.logOut();
    }

    /** Long-presses the row and picks an item of the menu; returns the items shown. */
    private static String pick(RecyclerView list, int row, int item) {
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        final ListView menu = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        menu.measure(0, 0);
        menu.layout(0, 0, 500, 1000);
        final StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            items.append(((TextView) menu.getAdapter().getView(i, null, menu)).getText()).append(';');
        }
        menu.performItemClick(null, item, item);
        return items.toString();
    }

    @Test
    public void detailsCopyDeleteAndResendFromTheMessageMenu() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final String me = Users.signUp("5558301");
        final String[] bob = Users.other("5558302");
        Pair.befriend(RuntimeEnvironment.getApplication(), "5558301", me, "5558302", bob[0]);
        Users.as(bob, () -> new SendMessageRequest(app, me, "hello", null, System.currentTimeMillis(), false)).execute();
        Users.waitFor(() -> IMWrapper.getBuddyByHiNo(app, bob[0]) != null);
        assertEquals(0, Users.as(bob, () -> new BlockRequest(app, me, true)).execute());

        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("live.aha.dt", bob[0])).setup().get();
        final RecyclerView list = chat.findViewById(android.R.id.list);
        final ChatCursorAdapter adapter = chat.getAdapter();
        ((EditText) chat.findViewById(R.id.et)).setText("ping");
        chat.findViewById(R.id.bt_video_or_send).performClick();
        Users.waitFor(() -> adapter.getItemCount() == 2 && adapter.isFailed(1));

        // Bob lets me through again; the failed message goes out once more from the menu.
        assertEquals(0, Users.as(bob, () -> new BlockRequest(app, me, false)).execute());
        assertEquals("Details;Copy;Delete;Resend;", pick(list, 1, 3));
        Users.waitFor(() -> !adapter.isFailed(1));
        assertTrue(Users.events(bob).contains("ping"));

        assertEquals("Details;Copy;Delete;", pick(list, 0, 0));
        assertEquals(app.getString(R.string.msg_details_type, app.getString(MessageParser.getTypeLabelRes("hello"))),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text1)).getText().toString());
        pick(list, 0, 1);
        assertEquals("hello", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        pick(list, 0, 2);
        Users.waitFor(() -> adapter.getItemCount() == 1);
        assertEquals("ping", adapter.getText(0));
    }
}
