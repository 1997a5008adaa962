package com.velbetro.sayhi;

import static com.velbetro.sayhi.StandIn.await;
import static com.velbetro.sayhi.StandIn.call;
import static com.velbetro.sayhi.StandIn.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import app.match.LoginManager;
import app.request.BaseRequest;

import java.time.Duration;

import live.hala.StandInRunner;
import live.hala.Users;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

@RunWith(StandInRunner.class)
public class EventChannelTest {

    @After
    public void tearDown() {
        System.clearProperty("backend.longpoll");
        StandIn.logOut();
    }

    /** Another user's message reaches the dispatcher over the websocket and is stored. */
    @Test
    public void messageArrivesOverWebsocket() throws Exception {
        final LoginManager me = StandIn.logIn("5550101");
        final JSONObject other = call("l", "p", "5550102", "v", "pw", "pw", "5550102");
        call("sop", "s", other.getString("sid"), "gt", "add_buddy", "h", ServerStub.deviceId, "t", "4"); // I am its friend
        call("s", "s", other.getString("sid"), "t", ServerStub.deviceId, "d", "hello over ws");
        await(() -> rows(other.optString("h"), "hello over ws") > 0);
        assertEquals(1, rows(other.getString("h"), "hello over ws"));

        // The fallback rule: a socket acknowledged within the 7 s wait stays; no long poll.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(me.useWebSocket);
        assertTrue(me.socketClient.isReady());
        assertFalse(me.inEventLoop);
    }

    /** A login reply naming the long poll: events come through EventListRequest. */
    @Test
    public void messageArrivesOverLongPoll() throws Exception {
        System.setProperty("backend.longpoll", "true");
        final LoginManager me = StandIn.logIn("5550111");
        assertFalse(me.useWebSocket);
        assertFalse(me.socketClient.isConnected());
        final JSONObject other = call("l", "p", "5550112", "v", "pw", "pw", "5550112");
        call("sop", "s", other.getString("sid"), "gt", "add_buddy", "h", ServerStub.deviceId, "t", "4"); // I am its friend
        call("s", "s", other.getString("sid"), "t", ServerStub.deviceId, "d", "hello over poll");
        await(() -> rows(other.optString("h"), "hello over poll") > 0);
        assertEquals(1, rows(other.getString("h"), "hello over poll"));

        // Ends the poll still pending after logout, so that loop stops before the next login.
        StandIn.logOut();
        call("s", "s", other.getString("sid"), "t", "5550111", "d", "end");
        Thread.sleep(500);
    }

    /** The stand-in no longer knows the session (44 on the event channel): the dead session is
     * dropped and the app logs in again by itself at once (the clock stands still, so not through
     * the long poll that takes over after the 7 s wait), and messages arrive again. */
    @Test
    public void lostSessionLogsInAgain() throws Exception {
        final LoginManager me = StandIn.logIn("5550131");
        BaseRequest.sessionId = "dead";
        me.socketClient.initAndStart(me.websocketIp);
        Users.waitFor(() -> ServerStub.isConnected() && !"dead".equals(BaseRequest.sessionId) && me.socketClient.isReady());
        final JSONObject other = call("l", "p", "5550132", "v", "pw", "pw", "5550132");
        call("sop", "s", other.getString("sid"), "gt", "add_buddy", "h", ServerStub.deviceId, "t", "4"); // I am its friend
        call("s", "s", other.getString("sid"), "t", ServerStub.deviceId, "d", "after login again");
        await(() -> rows(other.optString("h"), "after login again") > 0);
        assertEquals(1, rows(other.getString("h"), "after login again"));
    }

    /** The connection breaks under the open socket, as when the server goes away: the keep-alive
     * that the broken socket refuses counts as the second failure, so the app connects again. */
    @Test
    public void brokenSocketConnectsAgain() throws Exception {
        final LoginManager me = StandIn.logIn("5550141");
        ReflectionHelpers.<okhttp3.WebSocket>getField(ReflectionHelpers.getField(me.socketClient, "socket"), "webSocket").cancel();
        final JSONObject other = call("l", "p", "5550142", "v", "pw", "pw", "5550142");
        call("sop", "s", other.getString("sid"), "gt", "add_buddy", "h", ServerStub.deviceId, "t", "4"); // I am its friend
        call("s", "s", other.getString("sid"), "t", ServerStub.deviceId, "d", "after the break");
        await(() -> rows(other.optString("h"), "after the break") > 0);
        assertEquals(1, rows(other.getString("h"), "after the break"));
    }

    /** No session: a message waits, the app logs in with the stored account, then sends it; to
     * an unknown user the stored message is marked failed (status 4). */
    @Test
    public void sendWithoutSessionAndToUnknownUser() throws Exception {
        final JSONObject other = call("l", "p", "5550122", "v", "pw", "pw", "5550122");
        final String mine = call("l", "p", "5550121", "v", "pw", "pw", "5550121").getString("sid"); // signed up earlier
        call("sop", "s", mine, "gt", "add_buddy", "h", other.getString("h"), "t", "4"); // the other is my friend
        final String seen = call("e", "s", other.getString("sid"), "ts", "0").getString("ts"); // my request reached it
        StandIn.saveAccount("5550121", "pw");
        IMWrapper.getInstance().sendTo(other.getString("h"), "sent after login", false, null, null);
        await(ServerStub::isConnected);
        // The other user's long poll returns once the message is queued for it.
        assertTrue(call("e", "s", other.getString("sid"), "ts", seen).toString().contains("sent after login"));

        IMWrapper.getInstance().sendTo("888888", "to nobody", false, null, null);
        await(() -> status("888888") == 4);
        assertEquals(4, status("888888"));
    }

    private static int status(String chat) {
        try (android.database.Cursor c = androidx.test.core.app.ApplicationProvider.getApplicationContext()
                .getContentResolver().query(notesdb.AimPadContract.CONTENT_URI, new String[]{"myself"},
                        "title=?", new String[]{String.valueOf(chat.hashCode())}, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }
}
