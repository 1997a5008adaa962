package com.velbetro.sayhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import chat.ChatCursorAdapter;
import app.request.SendMessageRequest;
import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(StandInRunner.class)
public class ChatActivityTest {

    @Test
    public void textSentFromTheChatScreenReachesTheOtherUser() throws Exception {
        final String me = Users.signUp("5550101");
        final String[] bob = Users.other("5550102");
        assertEquals(0, Users.as(bob, () -> new SendMessageRequest(RuntimeEnvironment.getApplication(), me, "hello", null, System.currentTimeMillis(), false)).execute());
        Users.waitFor(() -> IMWrapper.getBuddyByHiNo(RuntimeEnvironment.getApplication(), bob[0]) != null);

        final ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("live.aha.dt", bob[0])).setup();
        final RecyclerView list = chat.get().findViewById(android.R.id.list);
        Users.waitFor(() -> list.getAdapter().getItemCount() > 0);
        ((EditText) chat.get().findViewById(R.id.et)).setText("hi bob");
        chat.get().findViewById(R.id.bt_video_or_send).performClick();
        final ChatCursorAdapter adapter = (ChatCursorAdapter) list.getAdapter();
        Users.waitFor(() -> adapter.getItemCount() == 2 && adapter.isSent(1) && !adapter.isFailed(1));
        assertEquals("hi bob", adapter.getText(1));
        assertTrue(Users.events(bob).contains("hi bob"));
    }
}
