package live.hala;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.home.tabs.ContactsFragment;
import app.chat.OptionStore;
import app.match.ContactSync;
import app.match.LoginManager;
import app.request.BaseRequest;
import app.request.SendStampRequest;
import app.request2.CreateGroupRequest;
import app.request2.GroupListRequest;
import app.util.ContactsSync;

import chat.model.Buddy;

import com.melrabex.chatroulette.structs.Group;
import com.velbetro.sayhi.ChatActivity;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import notesdb.AimPadContract;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tests' helpers: this app's user and the other users of the stand-in that StandInRunner
 * started, and the one wait. Every account's password is "pw".
 */
public final class Users {
    private Users() {
    }

    /**
     * Logs this app in to the account of that number (made on its first login, as the sign-up
     * makes it, passing the number) after the user before logs out, stores it as the sign-up
     * screen does, and waits until events come and the friend list is synced; returns my id.
     */
    public static String logIn(String phone) {
        final Context app = RuntimeEnvironment.getApplication();
        logOut();
        // a sync still running for the user before (or an earlier test) would keep mine from starting
        waitFor(() -> !syncing());
        final int[] code = {-1};
        LoginManager.getInstance(app).login(app, phone, "pw", "", phone, phone, true, true, (c, o) -> code[0] = c);
        waitFor(() -> code[0] != -1);
        assertEquals("login of " + phone, 0, code[0]);
        saveAccount(phone, IMWrapper.getSessionKeyCode(), ServerStub.sessionToken);
        waitFor(() -> LoginManager.getInstance(app).isReceivingEvents() && !syncing());
        return ServerStub.deviceId;
    }

    private static boolean syncing() {
        return ReflectionHelpers.<Boolean>getField(ContactsSync.getInstance(), "fetching");
    }

    /** The account stored as the sign-up stores it, so that the app logs in with it by itself. */
    public static void saveAccount(String phone, int gender, String id) {
        OptionStore.saveLoginState(Robolectric.buildActivity(Activity.class).get(), 2, phone, "pw", gender, id);
    }

    /** Ends this app's session as the app's logout does (StandInRunner does it after each test). */
    public static void logOut() {
        IMWrapper.getInstance().shutdown(RuntimeEnvironment.getApplication(), true);
    }

    /** Another user of the stand-in, on another device, named "User " + phone: {id, session}. */
    public static String[] other(String phone) {
        final JSONObject login = call("l", "p", phone, "v", "pw", "pw", phone);
        final String[] user = {login.optString("h"), login.optString("sid")};
        assertEquals(0, call("updateprofile", "s", user[1], "n", "User " + phone).optInt("r", -1));
        return user;
    }

    /**
     * The other user asks me for friendship and, once the request is in my inbox, I accept it as
     * the inbox does; returns the user.
     */
    public static String[] befriend(String[] user) {
        call("sop", "s", user[1], "gt", "add_buddy", "h", ServerStub.deviceId, "t", "4");
        waitFor(() -> rows("10004", "n://" + user[0]) == 1);
        final int[] code = {-1};
        ContactSync.getInstance().submit(RuntimeEnvironment.getApplication(), user[0], 3, null, (c, o) -> code[0] = c);
        waitFor(() -> code[0] != -1);
        assertEquals(0, code[0]);
        return user;
    }

    /** My friend writes to me from his device; waits until the app has stored it, once. */
    public static void writes(String[] friend, String text) {
        assertEquals(0, call("s", "s", friend[1], "t", ServerStub.deviceId, "d", text).optInt("r", -1));
        waitFor(() -> rows(friend[0], text) > 0);
        assertEquals(1, rows(friend[0], text));
    }

    /** The chat screen with that user. */
    public static ChatActivity chat(String id) {
        return Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("live.aha.dt", id)).setup().get();
    }

    /** A picture file, a PNG of that size, as the gallery or the camera hands one over. */
    public static File picture(File f, int width, int height) {
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return f;
    }

    /** Builds (or builds and runs) a request of the app with the other user's session. */
    public static <T> T as(String[] user, Callable<T> request) {
        final String mine = BaseRequest.sessionId;
        BaseRequest.sessionId = user[1];
        try {
            return request.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            BaseRequest.sessionId = mine;
        }
    }

    /** A plain call of the other user's device to the stand-in (form fields as name, value, ...). */
    public static JSONObject call(String path, String... form) {
        try {
            final StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8")).append('&');
            }
            final HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("hala.server") + "/" + path).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The events the stand-in holds for the other user, as its event channel gets them (JSON). */
    public static String events(String[] user) {
        return call("e", "s", user[1], "ts", "0").optJSONArray("d").toString();
    }

    /** Each fan sends me ten gifts of 10 crystals, all the points a new account has. */
    public static void crystals(String me, String... fans) {
        for (String phone : fans) {
            final String[] fan = other(phone);
            for (int i = 0; i < 10; i++) {
                assertEquals(0, as(fan, () -> new SendStampRequest(RuntimeEnvironment.getApplication(), fan[0], me, 1,
                        System.currentTimeMillis())).execute());
            }
        }
    }

    /** A group that I create as GroupCreateActivity does, as My groups lists it. */
    @SuppressWarnings("unchecked")
    public static Group newGroup() {
        final Context app = RuntimeEnvironment.getApplication();
        final int[] code = {-1};
        CreateGroupRequest.createGroup(app, "", "", (c, o) -> code[0] = c);
        waitFor(() -> code[0] != -1);
        final List<Group> mine = new ArrayList<>();
        GroupListRequest.fetchMyGroups(app, (c, o) -> mine.addAll((List<Group>) o));
        waitFor(() -> !mine.isEmpty());
        return mine.get(mine.size() - 1);
    }

    /** Stored messages of the chat with that user, with that text (any text for null). */
    public static int rows(String chat, String text) {
        final String title = String.valueOf(chat.hashCode());
        return text == null ? count(AimPadContract.CONTENT_URI, "title=?", title)
                : count(AimPadContract.CONTENT_URI, "title=? AND note=?", title, text);
    }

    /** Rows of the app's provider that match. */
    public static int count(Uri uri, String where, String... args) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, args, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** The status ("myself") of the chat's first stored message, -1 for none. */
    public static int status(String chat) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AimPadContract.CONTENT_URI,
                new String[]{"myself"}, "title=?", new String[]{String.valueOf(chat.hashCode())}, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** The Contacts tab of a new main screen. */
    public static ContactsFragment contactsTab() {
        final HalaActivity home = Robolectric.setupActivity(HalaActivity.class);
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2);
        final List<ContactsFragment> tab = new ArrayList<>();
        waitFor(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (f instanceof ContactsFragment && tab.isEmpty()) {
                    tab.add((ContactsFragment) f);
                }
            }
            return !tab.isEmpty();
        });
        return tab.get(0);
    }

    /** The ids of the friends that the Contacts tab lists, at their rows (null for other rows). */
    public static List<String> contacts(ContactsFragment tab) {
        final List<String> ids = new ArrayList<>();
        for (int i = 0; i < tab.getAdapter().getItemCount(); i++) {
            final Object row = tab.getAdapter().getItem(i);
            ids.add(row instanceof Buddy ? ((Buddy) row).getBuddyId() : null);
        }
        return ids;
    }

    /** The list, measured and laid out on a 1000 px square so that its rows exist. */
    public static RecyclerView laidOut(Activity a, int id) {
        final RecyclerView list = a.findViewById(id);
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    /** What a wait checks. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper and lets background threads work until the condition holds; fails after 15 s. */
    public static void waitFor(Condition condition) {
        try {
            for (long end = System.currentTimeMillis() + 15000; !condition.holds(); Thread.sleep(50)) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                ShadowLooper.idleMainLooper();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }
}
