package com.velbetro.sayhi;

import static live.hala.Users.call;
import static live.hala.Users.rows;
import static live.hala.Users.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.match.LoginManager;
import app.request.BaseRequest;

import java.time.Duration;

import live.hala.StandInRunner;
import live.hala.Users;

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
    }

    private static LoginManager me() {
        return LoginManager.getInstance(ApplicationProvider.getApplicationContext());
    }

    /** Another user's message reaches the dispatcher over the websocket and is stored. */
    @Test
    public void messageArrivesOverWebsocket() throws Exception {
        Users.logIn("5550101");
        Users.writes(Users.befriend(Users.other("5550102")), "hello over ws");

        // The fallback rule: a socket acknowledged within the 7 s wait stays; no long poll.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(me().useWebSocket);
        assertTrue(me().socketClient.isReady());
        assertFalse(me().inEventLoop);
    }

    /** A login reply naming the long poll: events come through EventListRequest. */
    @Test
    public void messageArrivesOverLongPoll() throws Exception {
        System.setProperty("backend.longpoll", "true");
        Users.logIn("5550111");
        final LoginManager me = me();
        assertFalse(me.useWebSocket);
        assertFalse(me.socketClient.isConnected());
        final String[] other = Users.befriend(Users.other("5550112"));
        Users.writes(other, "hello over poll");

        // Ends the poll still pending after logout, so that loop stops before the next login.
        Users.logOut();
        call("s", "s", other[1], "t", "5550111", "d", "end");
        waitFor(() -> !me.inEventLoop);
    }

    /** The stand-in no longer knows the session (44 on the event channel): the dead session is
     * dropped and the app logs in again by itself at once (the clock stands still, so not through
     * the long poll that takes over after the 7 s wait), and messages arrive again. */
    @Test
    public void lostSessionLogsInAgain() throws Exception {
        Users.logIn("5550131");
        final String[] other = Users.befriend(Users.other("5550132"));
        final LoginManager me = me();
        BaseRequest.sessionId = "dead";
        me.socketClient.initAndStart(me.websocketIp);
        waitFor(() -> ServerStub.isConnected() && !"dead".equals(BaseRequest.sessionId) && me.socketClient.isReady());
        Users.writes(other, "after login again");
    }

    /** The connection breaks under the open socket, as when the server goes away: the keep-alive
     * that the broken socket refuses counts as the second failure, so the app connects again. */
    @Test
    public void brokenSocketConnectsAgain() throws Exception {
        Users.logIn("5550141");
        final String[] other = Users.befriend(Users.other("5550142"));
        ReflectionHelpers.<okhttp3.WebSocket>getField(ReflectionHelpers.getField(me().socketClient, "socket"), "webSocket").cancel();
        call("s", "s", other[1], "t", ServerStub.deviceId, "d", "after the break");
        // the keep-alive 6 s on, then the new connection 6 s later: the clock goes on
        waitFor(() -> {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return rows(other[0], "after the break") > 0;
        });
        assertEquals(1, rows(other[0], "after the break"));
    }

    /** A message still coming in on the socket that the logout closes is left for my next login:
     * not stored in the next user's tables, nor skipped by my next session. */
    @Test
    public void messageOnTheClosingSocketWaitsForMyNextLogin() throws Exception {
        final String mine = Users.logIn("5550161");
        final String[] other = Users.befriend(Users.other("5550162"));
        final String session = BaseRequest.sessionId;
        final okhttp3.WebSocket ws = ReflectionHelpers.getField(ReflectionHelpers.getField(me().socketClient, "socket"), "webSocket");
        Users.logOut();
        call("s", "s", other[1], "t", mine, "d", "while closing");
        Users.logIn("5550163");
        // the stand-in's frame reaches the socket before its close does
        ReflectionHelpers.<okhttp3.WebSocketListener>getField(ws, "listener").onMessage(ws, call("e", "s", session, "ts", "0").toString());
        assertEquals(0, rows(other[0], "while closing"));
        Users.logIn("5550161");
        waitFor(() -> rows(other[0], "while closing") == 1);
    }

    /** No session: a message waits, the app logs in with the stored account, then sends it; to
     * an unknown user the stored message is marked failed (status 4). */
    @Test
    public void sendWithoutSessionAndToUnknownUser() throws Exception {
        final String[] other = Users.other("5550122");
        final String mine = Users.other("5550121")[1]; // signed up earlier
        call("sop", "s", mine, "gt", "add_buddy", "h", other[0], "t", "4"); // the other is my friend
        final String seen = call("e", "s", other[1], "ts", "0").getString("ts"); // my request reached it
        Users.saveAccount("5550121", 0, "");
        IMWrapper.getInstance().sendTo(other[0], "sent after login", false, null, null);
        waitFor(ServerStub::isConnected);
        // The other user's long poll returns once the message is queued for it.
        assertTrue(call("e", "s", other[1], "ts", seen).toString().contains("sent after login"));

        IMWrapper.getInstance().sendTo("888888", "to nobody", false, null, null);
        waitFor(() -> Users.status("888888") == 4);
        assertEquals(4, Users.status("888888"));
    }
}
