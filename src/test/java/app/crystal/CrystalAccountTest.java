package app.crystal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.velbetro.sayhi.IMWrapper;

import com.velbetro.sayhi.ServerStub;

import java.util.concurrent.atomic.AtomicReference;

import live.hala.Accounts;
import live.hala.StandInRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(StandInRunner.class)
public class CrystalAccountTest {

    @After
    public void logOut() {
        com.velbetro.sayhi.StandIn.logOut();
    }

    /** The balance is served from the cache until an event changes it; then it is asked again. */
    @Test
    public void cachedBalanceHoldsUntilAnEventChangesIt() {
        Accounts.login("5553001");
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final CrystalAccount account = CrystalAccount.getInstance(activity);
        final AtomicReference<Object> fetched = new AtomicReference<>();
        ServerStub.updateLastCode(7, IMWrapper.getUptime()); // an event: the balance is 7 now
        assertNull(account.getCrystals(activity, (code, o) -> fetched.set(o)));
        Accounts.waitFor(() -> fetched.get() != null);
        final long[] balance = (long[]) fetched.get();
        assertEquals(0, balance[0]); // what the server says
        assertEquals(0, ServerStub.getLastCode());

        fetched.set(null);
        assertArrayEquals(balance, account.getCrystals(activity, (code, o) -> fetched.set(o)));
        Accounts.waitFor(() -> false);
        assertNull(fetched.get()); // served from the cache, no request
    }
}
