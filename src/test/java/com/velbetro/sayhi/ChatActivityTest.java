package com.velbetro.sayhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import chat.ChatCursorAdapter;
import app.request.SendMessageRequest;
import app.chat.OptionStore;
import java.util.List;
import java.util.Map;
import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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

    private static void menu(ChatActivity chat, int id) {
        ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void theMenuReportsAbuseSwitchesNotificationsPinsAShortcutAndEndsTheChat() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final String me = Users.signUp("5550111");
        final String[] bob = Users.other("5550112");
        Users.as(bob, () -> new SendMessageRequest(app, me, "hello", null, System.currentTimeMillis(), false)).execute();
        Users.waitFor(() -> IMWrapper.getBuddyByHiNo(app, bob[0]) != null);
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("live.aha.dt", bob[0])).setup().get();

        menu(chat, R.id.menu_chat_report);
        final Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.et)).setText("spam");
        report.findViewById(android.R.id.button1).performClick();
        final List<Map<String, Object>> reports = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getStaticField(
                ClassLoader.getSystemClassLoader().loadClass(StandInRunner.class.getName()), "backend"), "api"), "reports");
        Users.waitFor(() -> reports.stream().anyMatch(r -> me.equals(r.get("from")) && bob[0].equals(r.get("t"))));
        assertEquals(app.getString(R.string.abuse_submitted), ShadowToast.getTextOfLatestToast());

        assertTrue(OptionStore.isNotifyOn(app, bob[0]));
        menu(chat, R.id.menu_chat_notification);
        assertFalse(OptionStore.isNotifyOn(app, bob[0]));

        menu(chat, R.id.menu_chat_create_shotcut);
        final Intent pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        assertEquals(bob[0], pinned.getStringExtra("live.aha.dt2"));

        menu(chat, R.id.menu_chat_end_chat);
        assertTrue(chat.isFinishing());
        assertEquals(0, Users.messages(bob[0]));
    }
}
