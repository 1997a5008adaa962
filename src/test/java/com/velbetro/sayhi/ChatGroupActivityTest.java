/*
 * Tests the group chat screen with the logged-in user in a new group and a second user joined
 * through GroupApplyRequest. open builds the activity with the group as a Parcelable extra and
 * waits until its adapter has rows, and rows reads the text1 of each laid-out list child. send and
 * events act as the other member through Users.as. Because delivery is asynchronous, most checks
 * poll with waitFor and match rows by their ": text" ending, since a sender label comes first. The
 * tests cover live and stored messages, a leave notice, pictures both ways, notifications while
 * the chat is closed, and the options menu.
 */
package com.velbetro.sayhi;

import static live.hala.Users.as;
import static live.hala.Users.laidOut;
import static live.hala.Users.logIn;
import static live.hala.Users.newGroup;
import static live.hala.Users.other;
import static live.hala.Users.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.base.AdapterProvider2;
import app.chat.MessageParser;
import app.chat.ServerUrls;
import app.request2.GroupApplyRequest;
import app.request2.GroupEventsRequest;
import app.request.UploadPhotoRequest;
import app.request2.GroupMessageRequest;

import chat.model.Event;

import com.melrabex.chatroulette.structs.Group;
import com.velbetro.sayhi.profile.ImageViewActivity2;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(StandInRunner.class)
public class ChatGroupActivityTest {

    /** The group chat as NavTransitions.openChatGroup opens it. */
    private static ActivityController<ChatGroupActivity> open(Group g) throws Exception {
        final Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatGroupActivity.class);
        // The cast selects the Parcelable putExtra overload, so the group travels as a Parcelable
        // under live.aha.dt.
        i.putExtra("live.aha.dt", (Parcelable) g);
        final ActivityController<ChatGroupActivity> c = Robolectric.buildActivity(ChatGroupActivity.class, i).setup();
        // The adapter is created and filled after setup returns, so open waits for at least one
        // row before handing the controller back.
        waitFor(() -> c.get().adapter != null && c.get().adapter.getItemCount() > 0);
        return c;
    }

    /** The texts of the rows on screen. */
    private static List<String> rows(ChatGroupActivity a) {
        // laidOut returns the list after layout; only attached children are read, so rows scrolled
        // out of view are not in the result.
        final RecyclerView rv = laidOut(a, android.R.id.list);
        final List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return out;
    }

    private static void send(String[] user, Group g, String text) throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // Builds the request as the given member, posting text to the group; the 0 argument is
        // passed unchanged, and a result of 0 is what the tests require.
        assertEquals(0, as(user, () -> new GroupMessageRequest(app, user[0], g.getGroupId(), 0, text)).execute());
    }

    @Test
    public void messageOfAnotherMemberReachesTheChatAndMineReachesThem() throws Exception {
        logIn("5552901");
        final String[] a = other("5552902");
        final Group g = newGroup();
        assertEquals(0, as(a, () -> new GroupApplyRequest(a[0], g.getGroupId(), "hi")).execute());
        send(a, g, "hello from A");

        final ChatGroupActivity chat = open(g).get();
        waitFor(() -> rows(chat).stream().anyMatch(t -> t.endsWith(": hello from A")));
        ((TextView) chat.findViewById(R.id.et)).setText("hello from B");
        chat.findViewById(R.id.bt_voice_or_send).performClick();
        waitFor(() -> rows(chat).stream().anyMatch(t -> t.endsWith(": hello from B")));
        // My own message shows with the same ": text" ending, and the input box is emptied after
        // sending.
        assertEquals("", ((TextView) chat.findViewById(R.id.et)).getText().toString());
        // A's next message comes live: the fetch goes on after mine, not again from it.
        send(a, g, "after B");
        waitFor(() -> rows(chat).stream().anyMatch(t -> t.endsWith(": after B")));
        // A count of 1 shows that my message was not fetched a second time when A's next message
        // arrived.
        assertEquals(1, rows(chat).stream().filter(t -> t.endsWith(": hello from B")).count());

        // A stamp from the smiley panel, which hands it over as AdapterProvider2.sendSmiley.
        ((AdapterProvider2) chat).sendSmiley("W://STAMP_pack1_wave");
        // The stamp is checked from A's side, by fetching the group events as A and matching the
        // event description.
        waitFor(() -> events(a, g).stream().anyMatch(e -> "W://STAMP_pack1_wave".equals(e.getDescription())));
    }

    @Test
    public void reopenedChatAddsOnlyTheNewMessagesToTheStoredOnes() throws Exception {
        logIn("5552903");
        final String[] a = other("5552904");
        final Group g = newGroup();
        assertEquals(0, as(a, () -> new GroupApplyRequest(a[0], g.getGroupId(), "hi")).execute());
        send(a, g, "first");
        final ActivityController<ChatGroupActivity> c = open(g);
        waitFor(() -> rows(c.get()).stream().anyMatch(t -> t.endsWith(": first")));
        // Tearing the activity down fully makes the next open start from what is stored, plus
        // whatever has arrived since.
        c.pause().stop().destroy();

        send(a, g, "second");
        final ChatGroupActivity chat = open(g).get();
        waitFor(() -> rows(chat).stream().anyMatch(t -> t.endsWith(": second")));
        // Each text appears exactly once, so the stored first message is not duplicated by the
        // later fetch.
        assertEquals(1, rows(chat).stream().filter(t -> t.endsWith(": first")).count());
        assertEquals(1, rows(chat).stream().filter(t -> t.endsWith(": second")).count());
    }

    @Test
    public void memberLeavingShowsASystemRow() throws Exception {
        logIn("5552905");
        final String[] a = other("5552906");
        final Group g = newGroup();
        assertEquals(0, as(a, () -> new GroupApplyRequest(a[0], g.getGroupId(), "hi")).execute());
        // A leaves from another device: a plain call to the stand-in.
        assertEquals(0, Users.call("group", "gt", "lg", "s", a[1], "gid", g.getGroupId()).getInt("r"));
        // The leave is sent straight to the backend with a[1] as s, so the chat must build the
        // system row from the fetched event; the row text uses A's id a[0].
        final ChatGroupActivity chat = open(g).get();
        waitFor(() -> rows(chat).contains(a[0] + " left the group."));
    }

    /** The group events that A fetches, as the group chat does. */
    private static List<Event> events(String[] a, Group g) {
        // Runs the same event fetch as the chat but as A; a failed request yields an empty list,
        // so the caller's wait simply retries.
        final GroupEventsRequest r = as(a, () -> new GroupEventsRequest(a[0], g.getGroupId(), 0, -1));
        return r.execute() == 0 ? r.getItems() : new ArrayList<>();
    }

    @Test
    public void pictureFromTheGalleryReachesTheOtherMemberAndTheirsOpensFullSize() throws Exception {
        logIn("5552907");
        final String[] a = other("5552908");
        final Group g = newGroup();
        assertEquals(0, as(a, () -> new GroupApplyRequest(a[0], g.getGroupId(), "hi")).execute());
        final ChatGroupActivity chat = open(g).get();

        // The picture button offers camera or gallery; the gallery hands back a picture.
        chat.findViewById(19341).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Gallery is item 1 of the list; a 64x48 file in the chat's cache is returned as the
        // picked picture.
        final File picked = Users.picture(new File(chat.getCacheDir(), "picked.png"), 64, 48);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> chat.adapter.getText(chat.adapter.getItemCount() - 1).startsWith("p://"));
        final String name = MessageParser.parsePicFileName(chat.adapter.getText(chat.adapter.getItemCount() - 1));
        // A must see a group event with gt equal to 5 whose description is the uploaded file name.
        waitFor(() -> events(a, g).stream().anyMatch(e -> e.getInt("gt") == 5 && name.equals(e.getDescription())));

        // A's picture, which this device has never had: its thumbnail is fetched, a tap opens it.
        Users.picture(new File(ServerUrls.photoDir, "from_a"), 64, 48);
        // Both the picture and its _s partner are written to the shared photo directory so that
        // A's upload has files to send.
        Users.picture(new File(ServerUrls.photoDir, "from_a_s"), 64, 48);
        final Context app = RuntimeEnvironment.getApplication();
        assertEquals(0, as(a, () -> new UploadPhotoRequest(app, g.getGroupId(), "from_a", 1L)).execute());
        // Deleting the local copies after the upload means a thumbnail later found at
        // buildCachePath must have been downloaded.
        new File(ServerUrls.photoDir, "from_a").delete();
        new File(ServerUrls.photoDir, "from_a_s").delete();
        send(a, g, "p://from_a");
        waitFor(() -> chat.adapter.getText(chat.adapter.getItemCount() - 1).equals("p://from_a"));
        // Waits until the list is laid out and the thumbnail is cached before tapping the newest
        // child.
        waitFor(() -> laidOut(chat, android.R.id.list) != null && new File(MessageParser.buildCachePath("p://from_a")).exists());
        final RecyclerView list = laidOut(chat, android.R.id.list);
        list.getChildAt(list.getChildCount() - 1).performClick();
        final Intent viewer = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ImageViewActivity2.class.getName(), viewer.getComponent().getClassName());
        assertEquals("from_a", viewer.getStringExtra("live.aha.dt3"));
    }

    @Test
    public void messageOfAnotherMemberArrivesLiveInTheOpenChatAndAsANoticeWhenClosed() throws Exception {
        logIn("5552909");
        final String[] a = other("5552910");
        final Group g = newGroup();
        final NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(0, as(a, () -> new GroupApplyRequest(a[0], g.getGroupId(), "hi")).execute());
        // A's join raises a notification first; cancelling it makes the next wait see only the
        // notice for the message sent while the chat is closed.
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        nm.cancelAll();
        send(a, g, "while away");
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());

        final ChatGroupActivity chat = open(g).get();
        waitFor(() -> rows(chat).stream().anyMatch(t -> t.endsWith(": while away")));
        // A member's chat offers the member's items, though its group (as listed, or refreshed by
        // id on A's join) comes without members.
        final Menu m = new PopupMenu(chat, null).getMenu();
        // Calling onCreateOptionsMenu on a bare PopupMenu's menu fills it with the chat's items
        // without needing a toolbar.
        chat.onCreateOptionsMenu(m);
        assertTrue(m.findItem(R.id.menu_group_notification).isVisible());
        // After the menu check, a further message must still arrive live in the open chat.
        send(a, g, "while here");
        waitFor(() -> rows(chat).stream().anyMatch(t -> t.endsWith(": while here")));
    }
}
