package com.velbetro.sayhi;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.chat.OptionStore;
import app.match.LoginManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import live.hala.Tracking;
import notesdb.AimPadContract;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Test helper: the other user's device (plain calls to the stand-in) and the app's own login. */
public class StandIn {

    public static JSONObject call(String path, String... kv) throws Exception {
        final StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            body.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8")).append('&');
        }
        final HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("hala.server") + "/" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** Runs the main looper and lets the app's threads work until done (at most 15 s). */
    public static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** The account stored as sign-up stores it. */
    public static void saveAccount(String phone, String password) {
        final Activity a = Robolectric.buildActivity(Activity.class).get();
        OptionStore.saveLoginState(a, 2, phone, password, 0, "");
    }

    /**
     * Signed up earlier (the account made here as the sign-up's retry makes it): the app's silent
     * login with the stored account, until events flow.
     */
    public static LoginManager logIn(String phone) throws Exception {
        final Context ctx = ApplicationProvider.getApplicationContext();
        call("l", "p", phone, "v", "pw", "pw", phone);
        saveAccount(phone, "pw");
        ((Tracking) ctx).loadAds(ctx, null);
        final LoginManager lm = LoginManager.getInstance(ctx);
        await(() -> ServerStub.isConnected() && (lm.socketClient.isReady() || !lm.useWebSocket));
        return lm;
    }

    public static void logOut() {
        IMWrapper.getInstance().shutdown(ApplicationProvider.getApplicationContext(), true);
    }

    /** Stored messages from a chat with the given text. */
    public static int rows(String chat, String text) {
        final Context ctx = ApplicationProvider.getApplicationContext();
        try (Cursor c = ctx.getContentResolver().query(AimPadContract.CONTENT_URI, null,
                "title=? AND note=?", new String[]{String.valueOf(chat.hashCode()), text}, null)) {
            return c == null ? 0 : c.getCount();
        }
    }
}
