package live.hala;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.match.LoginManager;

import com.velbetro.sayhi.ServerStub;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Logs in to the stand-in the way the app does (LoginManager), one account at a time. */
public final class Accounts {
  private Accounts() {}

  /** Logs in (creating the account on first use) and returns its user id. */
  public static String login(String phone) {
    final Context c = ApplicationProvider.getApplicationContext();
    if (ServerStub.isConnected()) LoginManager.getInstance(c).disconnect(true);
    final AtomicReference<Object> done = new AtomicReference<>();
    LoginManager.getInstance(c).login(c, phone, "pw", null, null, null, true, false, (code, o) -> done.set(code));
    waitFor(() -> done.get() != null);
    assertEquals(0, done.get());
    return ServerStub.deviceId;
  }

  /** Runs the main looper while background requests work, until the condition holds (5 s at most). */
  public static void waitFor(BooleanSupplier condition) {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
