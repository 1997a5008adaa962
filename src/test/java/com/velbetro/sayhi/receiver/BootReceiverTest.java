package com.velbetro.sayhi.receiver;

import static com.velbetro.sayhi.StandIn.await;
import static com.velbetro.sayhi.StandIn.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import app.util.GcmRegistry;

import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.StandIn;

import live.hala.AHAFirebaseMessagingService;
import live.hala.StandInRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(StandInRunner.class)
public class BootReceiverTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();

    @After
    public void tearDown() {
        StandIn.logOut();
    }

    /** After an update the app logs in by itself with the account that sign-up stored. */
    @Test
    public void packageReplacedLogsIn() throws Exception {
        final String id = call("l", "p", "5550201", "v", "pw", "pw", "5550201").getString("h");
        StandIn.saveAccount("5550201", "pw");
        ctx.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(ctx.getPackageName()));
        await(() -> id.equals(ServerStub.deviceId));
        assertTrue(ServerStub.isConnected());
        assertEquals(id, ServerStub.deviceId);
    }

    /** A new push token waits for a session, then reaches the server and is kept; before that
     * nothing is kept, so it is sent again. */
    @Test
    public void pushTokenRegisteredOnceLoggedIn() throws Exception {
        final AHAFirebaseMessagingService push = Robolectric.buildService(AHAFirebaseMessagingService.class).create().get();
        push.onNewToken("token-1");
        Thread.sleep(300);
        assertEquals("", GcmRegistry.getRegistrationId(ctx));

        StandIn.logIn("5550211");
        await(() -> GcmRegistry.getRegistrationId(ctx).equals("token-1"));
        assertEquals("token-1", GcmRegistry.getRegistrationId(ctx));

        push.onNewToken("token-2");
        await(() -> GcmRegistry.getRegistrationId(ctx).equals("token-2"));
        assertTrue(ServerStub.isConnected());
        assertEquals("token-2", GcmRegistry.getRegistrationId(ctx));
    }
}
