package com.velbetro.sayhi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.request.SendMessageRequest;
import live.hala.R;
import live.hala.Pair;
import live.hala.StandInRunner;
import live.hala.Users;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(StandInRunner.class)
public class HistoryActivityTest {

    @After
    public void logOut() {
        Users.logOut();
    }

    @Test
    public void historyOpensFromTheChatAndPagesByAHundred() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final String me = Users.signUp("5558401");
        final String[] bob = Users.other("5558402");
        Pair.befriend(RuntimeEnvironment.getApplication(), "5558401", me, "5558402", bob[0]);
        for (int i = 1; i <= 101; i++) {
            final String text = "line " + i;
            Users.as(bob, () -> new SendMessageRequest(app, me, text, null, System.currentTimeMillis(), false)).execute();
        }
        Users.waitFor(() -> Users.messages(bob[0]) == 101);

        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("live.aha.dt", bob[0])).setup().get();
        chat.findViewById(R.id.bt_view_history).performClick();
        final HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        final RecyclerView list = history.findViewById(android.R.id.list);
        final TextView page = history.findViewById(android.R.id.secondaryProgress);
        Users.waitFor(() -> list.getAdapter().getItemCount() == 100 && "1/2".equals(page.getText().toString()));
        assertEquals("line 1", history.getAdapter().getText(0));

        history.findViewById(android.R.id.message).performClick();
        Users.waitFor(() -> list.getAdapter().getItemCount() == 1 && "2/2".equals(page.getText().toString()));
        assertEquals("line 101", history.getAdapter().getText(0));
    }
}
