package live.hala;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.StandIn;

import java.util.function.BooleanSupplier;

/** Switches between the stand-in's accounts through the app's own login (StandIn). */
public final class Accounts {
    private Accounts() {}

    /** Logs out of any account, then in to this one (created on first use); returns its user id. */
    public static String login(String phone) {
        try {
            StandIn.logOut();
            StandIn.logIn(phone);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        if (!ServerStub.isConnected()) throw new AssertionError("no session for " + phone);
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
