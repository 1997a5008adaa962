/*
 * Exercises the one-to-one chat screen under Robolectric with a logged-in user and a befriended
 * second user from Users. Tests open the chat through Users.chat and act on its views, toolbar
 * menu or started-for-result activities. Because sending, receiving and uploading finish off the
 * main thread, they then poll with Users.waitFor. Results are checked both in the screen's
 * ChatCursorAdapter and on the other side, through Users.events, Users.rows or reports recorded by
 * the backend. The static ServerUrls.thumbCdnUrl is changed only inside try/finally and is put
 * back afterwards.
 */
package com.velbetro.sayhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import chat.ChatCursorAdapter;
import app.chat.MessageParser;
import app.chat.OptionStore;
import app.chat.ServerUrls;
import app.request.SendMessageRequest;
import app.request.UploadPhotoRequest;
import app.request3.DeleteBuddyReq;
import com.velbetro.sayhi.profile.ImageViewActivity2;
import java.io.File;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(StandInRunner.class)
public class ChatActivityTest {

    @Test
    public void textSentFromTheChatScreenReachesTheOtherUser() throws Exception {
        Users.logIn("5558101");
        final String[] bob = Users.befriend(Users.other("5558102"));
        Users.writes(bob, "hello");
        final ChatActivity chat = Users.chat(bob[0]);
        final ChatCursorAdapter adapter = chat.getAdapter();
        // Waiting for the received message to load before typing puts the sent text at adapter
        // position 1, which the next checks rely on.
        Users.waitFor(() -> adapter.getItemCount() > 0);
        ((EditText) chat.findViewById(R.id.et)).setText("hi bob");
        chat.findViewById(R.id.bt_video_or_send).performClick();
        // A failed send would also add a row, so the wait requires position 1 to be sent and not
        // failed, not just a count of 2.
        Users.waitFor(() -> adapter.getItemCount() == 2 && adapter.isSent(1) && !adapter.isFailed(1));
        assertEquals("hi bob", adapter.getText(1));
        // Users.events reads what Bob received, so this checks delivery end to end and not only
        // the local row.
        assertTrue(Users.events(bob).contains("hi bob"));
    }

    /** A stamp from the smiley panel of a plugin I don't have, whose picture can't be downloaded, still arrives. */
    @Test
    public void aStampWhosePictureFailsToDownloadStillArrives() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final String me = Users.logIn("5558151");
        final String[] bob = Users.befriend(Users.other("5558152"));
        final String cdn = ServerUrls.thumbCdnUrl;
        // From here every download of the stamp picture fails; the original URL is kept in cdn and
        // restored in finally, because the field is static and later tests read it.
        ServerUrls.thumbCdnUrl = "http://127.0.0.1:1/"; // the stamp CDN can't be reached
        try {
            // Bob's panel sends the stamp as a chat message
            assertEquals(0, (int) Users.as(bob, () -> new SendMessageRequest(app, me, "W://STAMP_cat_01", null,
                    System.currentTimeMillis(), false).execute()));
            // The stamp is stored once under Bob's id even though its picture could not be
            // fetched.
            Users.waitFor(() -> Users.rows(bob[0], "W://STAMP_cat_01") == 1);
            final ChatCursorAdapter adapter = Users.chat(bob[0]).getAdapter();
            Users.waitFor(() -> adapter.getItemCount() == 1);
            // The only row shows the raw stamp code as its text.
            assertEquals("W://STAMP_cat_01", adapter.getText(0));
        } finally {
            ServerUrls.thumbCdnUrl = cdn;
        }
    }

    /** A chat opened for an id that isn't stored here, as a notification of an unknown sender opens it, just closes. */
    @Test
    public void aChatForAnUnknownIdCloses() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        Users.logIn("5558141");
        // The extra names an id with no stored contact; only create is run, so the test sees
        // finish being called from onCreate itself.
        final ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("live.aha.dt", "9999999999")).create();
        assertTrue(chat.get().isFinishing());
        chat.destroy(); // a device skips start and resume for an activity finished in onCreate
    }

    /** A message to a user who isn't my friend brings the prompt: add directly when they have me, else ask for the friendship. */
    @Test
    public void aMessageToANonFriendBringsTheFriendshipPrompt() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final String me = Users.logIn("5558131");
        final String[] bob = Users.befriend(Users.other("5558132"));
        final ChatActivity chat = Users.chat(bob[0]);

        // I took Bob off my list and he still has me: OK adds him directly
        assertEquals(0, new DeleteBuddyReq(app, bob[0]).execute());
        // With null as the earlier dialog, any dialog that appears counts, so this returns the
        // first prompt after the send.
        final Dialog add = send(chat, "hi bob", null);
        assertEquals(app.getString(R.string.request_friendship_description_add_directly, "User 5558132", "User 5558132"),
                ((TextView) add.findViewById(R.id.message)).getText().toString());
        add.findViewById(R.id.bt_action).performClick();
        // The success toast comes from the reply to the add, so it is awaited before its text is
        // compared.
        Users.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.action_succeed), ShadowToast.getTextOfLatestToast());

        // Neither has the other: the prompt asks for the friendship, and nothing reaches Bob
        assertEquals(0, new DeleteBuddyReq(app, bob[0]).execute());
        // Now Bob removes me as well, so neither side holds the other.
        assertEquals(0, (int) Users.as(bob, () -> new DeleteBuddyReq(app, me)).execute());
        Thread.sleep(600); // one send each 500 ms
        // Passing the earlier prompt makes send wait for a newer dialog instead of returning the
        // stale one.
        final Dialog ask = send(chat, "hi again", add);
        assertEquals(app.getString(R.string.request_friendship_description, "User 5558132"),
                ((TextView) ask.findViewById(R.id.message)).getText().toString());
        // With no friendship either way the text is held back, so Bob's events must not contain
        // it.
        assertFalse(Users.events(bob).contains("hi again"));
    }

    /** Types and sends a text; the dialog shown after the one before. */
    private static Dialog send(ChatActivity chat, String text, Dialog before) {
        ((EditText) chat.findViewById(R.id.et)).setText(text);
        chat.findViewById(R.id.bt_video_or_send).performClick();
        // Compares by reference: the wait ends only when the latest dialog is a different instance
        // from before.
        Users.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Runs a toolbar menu action directly by its id, as if the item were chosen, without opening
     * the overflow.
     */
    private static void menu(ChatActivity chat, int id) {
        ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void theMenuReportsAbuseSwitchesNotificationsPinsAShortcutAndEndsTheChat() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final String me = Users.logIn("5558111");
        final String[] bob = Users.befriend(Users.other("5558112"));
        Users.writes(bob, "hello");
        final ChatActivity chat = Users.chat(bob[0]);

        menu(chat, R.id.menu_chat_report);
        final Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.et)).setText("spam");
        // android.R.id.button1 is the platform id of a dialog's positive button, so this submits
        // the report.
        report.findViewById(android.R.id.button1).performClick();
        // Loading StandInRunner through the system class loader reaches the class outside
        // Robolectric's sandbox, whose static backend field holds the api object; its reports
        // field lists the submitted reports as maps.
        final List<Map<String, Object>> reports = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getStaticField(
                ClassLoader.getSystemClassLoader().loadClass(StandInRunner.class.getName()), "backend"), "api"), "reports");
        // A report matches only when its from entry is me and its t entry is Bob's id.
        Users.waitFor(() -> reports.stream().anyMatch(r -> me.equals(r.get("from")) && bob[0].equals(r.get("t"))));
        assertEquals(app.getString(R.string.abuse_submitted), ShadowToast.getTextOfLatestToast());

        // Notifications start on for this friend, and the notification menu item switches the
        // stored flag off.
        assertTrue(OptionStore.isNotifyOn(app, bob[0]));
        menu(chat, R.id.menu_chat_notification);
        assertFalse(OptionStore.isNotifyOn(app, bob[0]));

        menu(chat, R.id.menu_chat_create_shotcut);
        // The pinned shortcut's intent carries Bob's id under live.aha.dt2; get(0) takes the one
        // shortcut pinned in this test.
        final Intent pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        assertEquals(bob[0], pinned.getStringExtra("live.aha.dt2"));

        menu(chat, R.id.menu_chat_end_chat);
        assertTrue(chat.isFinishing());
        // Ending the chat finishes the screen and leaves no stored rows for Bob.
        assertEquals(0, Users.rows(bob[0], null));
    }

    @Test
    public void aPictureFromTheGalleryIsSentAndAReceivedOneOpensFullSizeAndDeletes() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final String me = Users.logIn("5558121");
        final String[] bob = Users.befriend(Users.other("5558122"));
        Users.writes(bob, "hello");
        final ChatActivity chat = Users.chat(bob[0]);
        final ChatCursorAdapter adapter = chat.getAdapter();

        // Send with an empty box offers camera or gallery; the gallery hands back a picture.
        chat.findViewById(R.id.bt_video_or_send).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Item 1 of the camera-or-gallery list is the gallery; a 64x48 file in the cache is handed
        // back as the picked picture, through the result of the request the chat started.
        final File picked = Users.picture(new File(app.getCacheDir(), "picked.png"), 64, 48);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        // The picture row lands at position 1, after the received hello.
        Users.waitFor(() -> adapter.getItemCount() == 2 && adapter.isSent(1) && !adapter.isFailed(1));
        // The file name parsed from the sent row is reused so that Bob can send the same picture
        // back.
        final String name = MessageParser.parsePicFileName(adapter.getText(1));
        // Checks Bob's event stream for the quoted np key, which the test expects from the picture
        // message.
        assertTrue(Users.events(bob).contains("\"np\""));

        // Bob sends one back; tapping it opens the full-size viewer, whose delete removes it here.
        assertEquals(0, (int) Users.as(bob, () -> new UploadPhotoRequest(app, me, name, System.currentTimeMillis()).execute()));
        final RecyclerView list = chat.findViewById(android.R.id.list);
        Users.waitFor(() -> adapter.getItemCount() == 3);
        list.scrollToPosition(2);
        // The third row may be off screen, so the list is scrolled and the wait repeats until a
        // view holder exists for position 2 before it is clicked.
        Users.waitFor(() -> adapter.getItemCount() == 3 && list.findViewHolderForAdapterPosition(2) != null);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        final ShadowActivity.IntentForResult open = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ImageViewActivity2.class.getName(), open.intent.getComponent().getClassName());
        // The viewer's data URI must point at the server named by the hala.server system property.
        assertTrue(open.intent.getData().toString().startsWith(System.getProperty("hala.server")));
        final ImageViewActivity2 viewer = Robolectric.buildActivity(ImageViewActivity2.class, open.intent).setup().get();
        final ArrayList<View> delete = new ArrayList<>();
        // The delete control is found by its visible text, so this depends on the R.string.delete
        // label.
        viewer.getWindow().getDecorView().findViewsWithText(delete, app.getString(R.string.delete), View.FIND_VIEWS_WITH_TEXT);
        delete.get(0).performClick();
        // The viewer's result code and intent are passed back to the chat by hand; that result is
        // what removes Bob's picture and brings the count back to 2.
        shadowOf(chat).receiveResult(open.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        Users.waitFor(() -> adapter.getItemCount() == 2);
    }
}
