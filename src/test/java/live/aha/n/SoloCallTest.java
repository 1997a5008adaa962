package live.aha.n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.chat.ServerUrls;
import app.match.ContactSync;
import app.match.LoginManager;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import live.hala.HalaActivity;
import live.hala.R;
import live.hala.Users;
import live.hala.StandInRunner;
import live.hala.Tracking;

import notesdb.MatchHistoryPadContract;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** One-to-one calls between the app (user A) and another phone B that talks to the backend stand-in. */
@RunWith(StandInRunner.class)
public class SoloCallTest {
    public static Application app;
    /**
     * a and b are the ids of A and B, and bs is B's session id; other test classes read these
     * fields through the static login() and befriendBob().
     */
    public static String a, b, bs;
    /**
     * Frames of B's event channel, opened once in login() and consumed by event().
     */
    static BlockingQueue<String> events;

    /**
     * The body is written exactly as given, so callers pass it already form-encoded, or as raw
     * JSON for room messages. An error status makes getInputStream throw, which fails the calling
     * test.
     */
    public static JSONObject post(String path, String form) throws Exception {
        final HttpURLConnection c = (HttpURLConnection) new URL(ServerUrls.server + "/" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** B's next event of the kind k, from its event channel. */
    static JSONObject event(String k) throws Exception {
        // Each frame is a JSON object whose "d" array holds events with a kind "k". Frames that
        // hold no event of kind k are dropped, so events of other kinds waiting ahead in the queue
        // are lost to later calls.
        for (String frame; (frame = events.poll(30, TimeUnit.SECONDS)) != null; ) {
            final org.json.JSONArray d = new JSONObject(frame).optJSONArray("d");
            for (int j = 0; d != null && j < d.length(); j++) {
                if (k.equals(d.getJSONObject(j).optString("k"))) {
                    return d.getJSONObject(j);
                }
            }
        }
        // Reached only when a 30-second poll comes back empty.
        throw new AssertionError("no " + k);
    }

    /** Frames that reach B over a websocket of the stand-in (its event channel or a call room). */
    static BlockingQueue<String> socket(String path, String hello) {
        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        // The greedy pattern strips everything up to the last colon, and the websocket port is the
        // HTTP port plus one; for example, a server ending in ":8080" gives 8081.
        final int port = Integer.parseInt(ServerUrls.server.replaceAll(".*:", "")) + 1;
        final WebSocket ws = new OkHttpClient().newWebSocket(new Request.Builder().url("ws://127.0.0.1:" + port + path).build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket ws, String text) {
                        // OkHttp delivers messages on its own thread, and the blocking queue hands
                        // them over to the test thread, which polls with timeouts.
                        frames.add(text);
                    }
                });
        // The event channel is opened with the greeting "ini"; call rooms pass null and send
        // nothing.
        if (hello != null) {
            ws.send(hello);
        }
        return frames;
    }

    /** Waits for a frame of the room that holds the text. */
    static String frame(BlockingQueue<String> room, String part) throws Exception {
        String frame;
        do {
            // Frames without the text are skipped; 10 seconds of silence yields null and fails the
            // assertion below.
            frame = room.poll(10, TimeUnit.SECONDS);
        } while (frame != null && !frame.contains(part));
        assertTrue("no " + part, frame != null);
        return frame;
    }

    public static void idle(int seconds) throws Exception {
        // Alternates running queued main-looper tasks with 100 ms real sleeps, seconds×10 times,
        // so work that background threads post to the main looper gets run. For example, idle(2)
        // runs 20 rounds.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** Logs the app in as A (on Wi-Fi, with call permissions); B asks A for friendship once. */
    @Before
    public void setUp() throws Exception {
        // A call screen that a failed test left open would keep the app declining calls.
        Tracking.endCall();
        login();
    }

    public static void login() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // Granting these up front lets the call screens proceed without permission prompts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
        // A login manager left by an earlier test holds that test's application.
        LoginManager.getInstance(app).disconnect(true);
        a = Users.logIn("12025550141");
        // The app's database outlives a test in this JVM: each test starts without call records.
        app.getContentResolver().delete(MatchHistoryPadContract.CONTENT_URI, null, null);
        // B's setup runs only once per JVM, because bs stays set for all later tests.
        if (bs == null) {
            // B logs in by phone and password; the reply gives B's session as "sid" and B's id as
            // "h".
            final JSONObject bob = post("l", "p=555777&v=pw&pw=555777");
            bs = bob.getString("sid");
            b = bob.getString("h");
            post("updateprofile", "s=" + bs + "&n=Bob");
            // B sends A the friend request that befriendBob() later accepts.
            post("sop", "s=" + bs + "&gt=add_buddy&h=" + a + "&t=1");
            events = socket("/e/" + bs + "/0", "ini");
        }
    }

    /**
     * Kept so a test can drive the ringing screen's lifecycle after B gives up.
     */
    ActivityController<SoloReceivingActivity> ringing;

    /** B calls A: the ringing screen comes from the event; B's call room is joined through it. */
    SoloReceivingActivity ring(int gt) throws Exception {
        // Clearing first ensures the wait below finds only the activity started by this call.
        shadowOf(app).clearNextStartedActivities();
        post("friendcall", "s=" + bs + "&t=" + a + "&gt=" + gt);
        final Intent[] started = {null};
        // The one-element array lets the polling lambda hand back the intent it found.
        Users.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        final Intent ring = started[0];
        assertEquals(SoloReceivingActivity.class.getName(), ring.getComponent().getClassName());
        ringing = Robolectric.buildActivity(SoloReceivingActivity.class, ring).setup();
        final SoloReceivingActivity screen = ringing.get();
        assertEquals("Bob", ((TextView) screen.findViewById(R.id.tv_name_large)).getText().toString());
        return screen;
    }

    ActivityController<SoloCallingActivity> accept(SoloReceivingActivity screen) {
        screen.findViewById(R.id.bt_accept).performClick();
        assertTrue(screen.isFinishing());
        // Accepting finishes the ringing screen and starts the call screen, which is built from
        // that started intent.
        return Robolectric.buildActivity(SoloCallingActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
    }

    /** B calls A and offers the call in its room; A answers it. */
    ActivityController<SoloCallingActivity> answer(int gt) throws Exception {
        final SoloReceivingActivity screen = ring(gt);
        // The ringing screen gets the room id under "live.aha.dt3".
        final String room = screen.getIntent().getStringExtra("live.aha.dt3");
        post("join/" + room, "");
        // B joins and posts its SDP offer before A accepts, so the accepted call finds an offer
        // waiting and replies with an answer.
        post("message/" + room, "{\"type\":\"offer\",\"sdp\":\"v=0 B\"}");
        return accept(screen);
    }

    /** An audio call: answered on the earpiece, which the sound button turns to the speaker. */
    @Test
    public void acceptedCallConnectsThroughTheRoom() throws Exception {
        final ActivityController<SoloCallingActivity> controller = answer(1);
        final SoloCallingActivity call = controller.get();
        // The call screen gets the room id under "org.appspot.apprtc.ROOMID".
        final String room = call.getIntent().getStringExtra("org.appspot.apprtc.ROOMID");
        final BlockingQueue<String> toB = socket("/room/" + room, null);
        // A room frame carries the signalling message as a JSON string under "msg", so it is
        // parsed twice.
        final JSONObject answer = new JSONObject(new JSONObject(toB.poll(5, TimeUnit.SECONDS)).getString("msg"));
        assertEquals("answer", answer.getString("type"));
        idle(1);
        assertEquals(View.VISIBLE, call.findViewById(R.id.tv_audio_timer).getVisibility());
        final AudioManager audio = app.getSystemService(AudioManager.class);
        // This answered call starts on the earpiece; the sound button switches it to the speaker.
        assertFalse(audio.isSpeakerphoneOn());
        call.findViewById(R.id.bt_sound_device).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        call.findViewById(R.id.bt_end_call).performClick();
        idle(1);
        // Ending the call sends "bye" into the room, where B's socket sees it.
        frame(toB, "bye");
        assertTrue(call.isFinishing());
        controller.pause().stop().destroy();
    }

    /** Bob hangs up the call A answered: A keeps one record, the answered call with its length. */
    @Test
    public void theCallerEndingAnAnsweredCallLeavesItAnswered() throws Exception {
        final ActivityController<SoloCallingActivity> controller = answer(0);
        final String room = controller.get().getIntent().getStringExtra("org.appspot.apprtc.ROOMID");
        idle(2);
        post("message/" + room, "{\"type\":\"bye\"}");
        // B ends from both sides: "bye" in the room and friendend to the backend.
        post("friendend", "s=" + bs + "&d=" + room + "&t=" + a);
        idle(2);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        try (Cursor c = app.getContentResolver().query(MatchHistoryPadContract.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The single row has type 4, the answered call.
            assertEquals(4, c.getInt(c.getColumnIndex("type")));
        }
    }

    /** Bob gives up before A answers: the ring closes as a missed call, with its notification. */
    @Test
    public void aCallGivenUpWhileRingingIsMissed() throws Exception {
        final ActivityController<HalaActivity> home = Robolectric.buildActivity(HalaActivity.class).setup();
        final SoloReceivingActivity screen = ring(1);
        // Unlike the answered-call test, d here carries B's id instead of a room, and push=true is
        // sent.
        post("friendend", "s=" + bs + "&d=" + b + "&t=" + a + "&push=true");
        Users.waitFor(screen::isFinishing);
        ringing.pause().stop().destroy();
        idle(1);
        // Exactly one row of type 6, the missed call.
        try (Cursor c = app.getContentResolver().query(MatchHistoryPadContract.CONTENT_URI, null, "type=6", null, null)) {
            assertEquals(1, c.getCount());
        }
        assertEquals(1, Users.rows(b, "c://6/1"));
        boolean notified = false;
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            notified |= app.getString(R.string.call_missed).equals(n.extras.getString(Notification.EXTRA_TEXT));
        }
        assertTrue(notified);
        home.pause().stop().destroy();
    }

    /** Bob calls and gives up while A is offline: back online, A has the missed call and no ring. */
    @Test
    public void aCallGivenUpWhileOfflineIsMissedOnceOnline() throws Exception {
        final ActivityController<HalaActivity> home = Robolectric.buildActivity(HalaActivity.class).setup();
        // A goes offline, so B's call and its end both happen while A is disconnected.
        LoginManager.getInstance(app).disconnect(true);
        post("friendcall", "s=" + bs + "&t=" + a + "&gt=1");
        post("friendend", "s=" + bs + "&d=" + b + "&t=" + a + "&push=true");
        // Clearing here ensures the wait below sees only what is started after A logs back in.
        shadowOf(app).clearNextStartedActivities();
        Users.logIn("12025550141");
        Users.waitFor(() -> Users.count(MatchHistoryPadContract.CONTENT_URI, "type=6") == 1);
        final Intent ring = shadowOf(app).getNextStartedActivity();
        // The ringing screen started on login finishes itself as soon as it is set up, so A is
        // never rung for the call that was already given up, and the missed record stays at one.
        assertTrue(Robolectric.buildActivity(SoloReceivingActivity.class, ring).setup().destroy().get().isFinishing());
        assertEquals(1, Users.count(MatchHistoryPadContract.CONTENT_URI, "type=6"));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> app.getString(R.string.call_missed).equals(n.extras.getString(Notification.EXTRA_TEXT))));
        home.pause().stop().destroy();
    }

    @Test
    public void declineReachesTheCallerAndACancelledCallIsMissed() throws Exception {
        final SoloReceivingActivity first = ring(0);
        first.findViewById(R.id.bt_decline).performClick();
        // Declining sends B a frienddecline event whose "d" is the room id of the declined call.
        assertEquals(first.getIntent().getStringExtra("live.aha.dt3"), event("frienddecline").getString("d"));

        final ActivityController<SoloCallingActivity> controller = accept(ring(0));
        final SoloCallingActivity call = controller.get();
        // B ends the accepted call before anyone joins the room or posts an offer.
        post("friendend", "s=" + bs + "&d=" + call.getIntent().getStringExtra("org.appspot.apprtc.ROOMID") + "&t=" + a);
        idle(2);
        assertTrue(call.isFinishing());
        assertEquals(app.getString(R.string.call_canceled), ShadowToast.getTextOfLatestToast());
        // One notification in all, and below one missed record: the declined first call adds
        // neither.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        try (Cursor c = app.getContentResolver().query(MatchHistoryPadContract.CONTENT_URI, null, "type=6", null, null)) {
            assertEquals(1, c.getCount());
        }
        controller.pause().stop().destroy();
    }

    /** A accepts B's friend request the way the app does. */
    public static void befriendBob() throws Exception {
        final CountDownLatch added = new CountDownLatch(1);
        // The latch is counted down by ContactSync's callback, and the polling wait lets its work
        // finish.
        ContactSync.getInstance().submit(app, b, 3, null, (code, o) -> added.countDown());
        Users.waitFor(() -> added.getCount() == 0);
    }

    /** A calls B as ChatActivity's call menu does. */
    ActivityController<SoloCallingActivity> callBob() throws Exception {
        befriendBob();
        // A bare activity stands in for the chat screen that would host the call menu.
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ChatDataHelper.openProfileIfFriend(host, IMWrapper.getBuddyByHiNo(app, b), true);
        final Intent[] started = {null};
        Users.waitFor(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
        final Intent open = started[0];
        // The started call screen receives 1 under "live.aha.dt2", and its status reads
        // calling_video.
        assertEquals(1, open.getIntExtra("live.aha.dt2", 0));
        final ActivityController<SoloCallingActivity> controller = Robolectric.buildActivity(SoloCallingActivity.class, open).setup();
        assertEquals(app.getString(R.string.calling_video),
                ((TextView) controller.get().findViewById(R.id.tv_call_status)).getText().toString());
        return controller;
    }

    @Test
    public void callingAFriendConnectsChatsAndEnds() throws Exception {
        final ActivityController<SoloCallingActivity> controller = callBob();
        final SoloCallingActivity call = controller.get();
        final String room = call.getIntent().getStringExtra("org.appspot.apprtc.ROOMID");
        // A joins on the call's worker thread (its reply gives the signalling parameters); B joins after, as the callee.
        Users.waitFor(() -> ReflectionHelpers.getField(call.getCallEvents(), "signalingParams") != null);
        // B's join reply marks B as not the initiator, so A, which joined first, is.
        assertTrue(post("join/" + room, "").getJSONObject("params").getString("is_initiator").equals("false"));
        final BlockingQueue<String> toB = socket("/room/" + room, null);
        // The first frame in B's room is A's offer; B's answer follows.
        assertEquals("offer", new JSONObject(new JSONObject(toB.poll(5, TimeUnit.SECONDS)).getString("msg")).getString("type"));
        post("message/" + room, "{\"type\":\"answer\",\"sdp\":\"v=0 B\"}");
        idle(2);
        assertEquals(View.VISIBLE, call.findViewById(R.id.bt_exit).getVisibility());
        // Unlike the answered audio call, this call is on the speaker from the start.
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());

        call.findViewById(R.id.bt_chat).performClick();
        ((EditText) call.findViewById(R.id.et)).setText("hi Bob");
        call.findViewById(R.id.bt_send).performClick();
        // The chat line travels as a room frame. Its "e":"m" sits with escaped quotes inside the
        // msg string, and the text is form-encoded, so "hi Bob" arrives as "hi+Bob".
        assertTrue(frame(toB, "\\\"e\\\":\\\"m\\\"").contains("hi+Bob"));

        call.findViewById(R.id.bt_zan).performClick();
        // A like reaches B as a zan event carrying A's id.
        assertEquals(a, event("zan").getString("d"));
        // A gift either way is one of the call's: Bob's plays on the call screen and joins its gift grid.
        call.findViewById(R.id.bt_gift).performClick();
        // A's gift reaches B as a g event with gt 1.
        assertEquals(1, event("g").getInt("gt"));
        post("aha.live/sg", "s=" + bs + "&d=" + a + "&gt=2");
        // Each poll advances the main looper by 100 ms so the received-gift playback runs. An
        // inflated ViewStub replaces itself, so once the stub is no longer found, B's gift has
        // been shown.
        Users.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return call.findViewById(R.id.stub_gift_received) == null;
        });

        call.findViewById(R.id.bt_exit).performClick();
        frame(toB, "bye");
        controller.pause().stop().destroy();
        // The finished outgoing call leaves one row of type 2.
        try (Cursor c = app.getContentResolver().query(MatchHistoryPadContract.CONTENT_URI, null, "type=2", null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void anUnansweredCallGivesUpAfter45Seconds() throws Exception {
        final ActivityController<SoloCallingActivity> controller = callBob();
        // The 45-second limit runs on the main looper, so idleFor advances it without real
        // waiting: at 44 s the call is still open, and one more second closes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertFalse(controller.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(controller.get().isFinishing());
        assertEquals(app.getString(R.string.solo_call_no_response, "Bob"), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        // Giving up also sends B an offcall_cancel event; the call leaves one row of type 8.
        event("offcall_cancel");
        try (Cursor c = app.getContentResolver().query(MatchHistoryPadContract.CONTENT_URI, null, "type=8", null, null)) {
            assertEquals(1, c.getCount());
        }
    }
}
