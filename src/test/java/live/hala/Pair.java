package live.hala;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.chat.MessageParser;
import app.chat.OptionStore;
import app.match.ContactSync;
import app.util.ContactsSync;

import com.velbetro.sayhi.IMWrapper;

import app.match.LoginManager;
import app.request3.LoginReq;

import com.velbetro.sayhi.ServerStub;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Test users on the stand-in, logged in the way the app logs in (LoginManager, LoginReq). */
public final class Pair {
  private Pair() {}

  /** Creates the account (or checks its password) and returns its id, without a session. */
  public static String create(Context c, String phone) {
    LoginReq req = new LoginReq(c, phone, "pw" + phone, phone, phone, phone, false);
    assertEquals(0, req.executeWithMode(8000));
    return req.getMyHiNo();
  }

  /** Logs out whoever is logged in, then logs in this account with its event channel. */
  public static void login(Context c, String phone) {
    LoginManager.getInstance(c).disconnect(true); // also drops a manager made for an earlier test's app
    final int[] code = {-1};
    final CountDownLatch done = new CountDownLatch(1);
    LoginManager.getInstance(c).login(c, phone, "pw" + phone, phone, phone, phone, true, true, (s, o) -> {
      code[0] = s;
      done.countDown();
    });
    await(() -> done.getCount() == 0);
    assertEquals(0, code[0]);
    // what the login screen then stores (HalaFirstTimeLoginActivity.finishLogin)
    OptionStore.saveLoginState(Robolectric.setupActivity(Activity.class), 2, phone, "pw" + phone,
        IMWrapper.getSessionKeyCode(), ServerStub.sessionToken);
    // the friend-list sync the login starts (ServerStub.connectEvents)
    await(() -> !syncing() && OptionStore.getSyncKey(c) == MessageParser.extractTypeBits(ServerStub.syncVersion));
  }

  private static boolean syncing() {
    try {
      Field f = ContactsSync.class.getDeclaredField("fetching");
      f.setAccessible(true);
      return f.getBoolean(ContactsSync.getInstance());
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Runs the main looper and lets background threads work until the condition holds (10 s). */
  public static void await(BooleanSupplier condition) {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      ShadowLooper.idleMainLooper();
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
    ShadowLooper.idleMainLooper();
  }

  /** Lets the app's threads and the main looper work for 3 s. */
  public static void settle() {
    final long end = System.currentTimeMillis() + 3000;
    await(() -> System.currentTimeMillis() > end);
  }

  /** Rows of a provider that match. */
  public static int count(Context c, Uri uri, String where, String... args) {
    try (Cursor cursor = c.getContentResolver().query(uri, null, where, args, null)) {
      return cursor == null ? 0 : cursor.getCount();
    }
  }

  /** Makes the two accounts friends the way the app does: a request from b, accepted by a. */
  public static void befriend(Context c, String phoneA, String a, String phoneB, String b) {
    final int[] code = {-1};
    login(c, phoneB);
    ContactSync.getInstance().submit(c, a, 4, null, (s, o) -> code[0] = s);
    await(() -> code[0] == 0);
    login(c, phoneA);
    code[0] = -1;
    ContactSync.getInstance().submit(c, b, 3, null, (s, o) -> code[0] = s);
    await(() -> code[0] == 0);
    assertEquals(0, code[0]);
  }
}
