package live.hala;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import app.chat.OptionStore;
import app.match.LoginManager;
import app.request.BaseRequest;
import app.request.EventListRequest;
import app.request.JsonRequest;
import app.request.UpdateProfileRequest;
import app.request3.LoginReq;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;


import notesdb.AimPadContract;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Test helper: the users of a test, on the stand-in that StandInRunner started. */
public final class Users {
    private Users() {
    }

    /** Signs this app up with a phone number as HalaFirstTimeLoginActivity does; returns my id. */
    public static String signUp(String phone) {
        final Context app = RuntimeEnvironment.getApplication();
        // A session an earlier test left in this process ends as the app's logout ends it.
        logOut();
        final int[] code = {-1};
        LoginManager.getInstance(app).login(app, phone, "pw" + phone, "", phone, phone, true, true, (c, o) -> code[0] = c);
        waitFor(() -> code[0] != -1);
        final Activity activity = Robolectric.buildActivity(Activity.class).get();
        OptionStore.saveLoginState(activity, 2, phone, "pw" + phone, IMWrapper.getSessionKeyCode(), ServerStub.sessionToken);
        return OptionStore.getDisplayName(app);
    }

    /** Ends this app's session, as the app's logout does, so later tests start logged out. */
    public static void logOut() {
        IMWrapper.getInstance().shutdown(RuntimeEnvironment.getApplication(), true);
    }

    /** Another user on the same stand-in, logged in with the app's LoginReq: {id, session, events host, fetch url}. */
    public static String[] other(String phone) throws Exception {
        final LoginReq req = new LoginReq(RuntimeEnvironment.getApplication(), phone, "pw" + phone, "", phone, phone, true);
        if (req.executeWithMode(8000) != 0) {
            throw new AssertionError("login of " + phone + " failed");
        }
        final String[] user = {req.getMyHiNo(), req.getSid(), req.getFetchEventsUrl(), req.getFetchUrl()};
        // The name is set as the profile screen sets it.
        final JsonRequest name = as(user, () -> ReflectionHelpers.callConstructor(UpdateProfileRequest.class,
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                ClassParameter.from(List.class, List.of("n")), ClassParameter.from(List.class, List.of("User " + phone))));
        final int code = name.execute();
        if (code != 0) {
            throw new AssertionError("name of " + phone + " not set: " + code + " " + name.json);
        }
        return user;
    }

    /** Builds (or builds and runs) a request of the app with the other user's session. */
    public static <T> T as(String[] user, Callable<T> request) throws Exception {
        final String mine = BaseRequest.sessionId;
        BaseRequest.sessionId = user[1];
        try {
            return request.call();
        } finally {
            BaseRequest.sessionId = mine;
        }
    }

    /** The events the stand-in holds for the other user (the app's long-poll request), as JSON. */
    public static String events(String[] user) throws Exception {
        final EventListRequest req = as(user, () -> new EventListRequest(user[3], user[2]));
        req.execute();
        return req.json.getJSONArray("d").toString();
    }

    /** How many message rows the app holds for a chat with that user. */
    public static int messages(String userId) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AimPadContract.CONTENT_URI, null,
                "title=?", new String[]{String.valueOf(userId.hashCode())}, null)) {
            return c.getCount();
        }
    }

    /** Runs the main looper and lets background threads work until cond holds (10 s at most). */
    public static void waitFor(BooleanSupplier cond) {
        for (long end = System.currentTimeMillis() + 10000; !cond.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
