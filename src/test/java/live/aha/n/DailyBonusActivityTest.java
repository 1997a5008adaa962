/*
 * Claims the daily bonus twice as one user. It waits each time for the OK button to become
 * visible, which shows the server has replied, and then reads the title. The expected wait is
 * computed from the test's own clock, counting to the next midnight on the epoch-day boundary.
 */
package live.aha.n;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(StandInRunner.class)
public class DailyBonusActivityTest {

    /** The bonus is claimed once a day; a second claim shows the wait in whole minutes, rounded up. */
    @Test
    public void claimsOnceThenShowsTheWait() {
        Users.logIn("5554001");
        DailyBonusActivity first = Robolectric.buildActivity(DailyBonusActivity.class).setup().get();
        // The OK button stays hidden until the claim's reply arrives, so its visibility is the
        // signal to read the title.
        Users.waitFor(() -> first.findViewById(R.id.bt_ok).getVisibility() == View.VISIBLE);
        final String claimed = ((TextView) first.findViewById(R.id.tv_title)).getText().toString();
        // The pattern accepts 10 to 19 points.
        assertTrue(claimed, claimed.matches("You got 1\\d points as your daily bonus!"));

        final DailyBonusActivity second = Robolectric.buildActivity(DailyBonusActivity.class).setup().get();
        Users.waitFor(() -> second.findViewById(R.id.bt_ok).getVisibility() == View.VISIBLE);
        // Milliseconds since the last multiple of a day give the remaining seconds. At 23:00:30,
        // 82,830,000 ms have passed, which leaves 3,570 s, so 59 whole minutes.
        final long day = 24 * 3600_000L, waitSeconds = (day - System.currentTimeMillis() % day) / 1000;
        final String wait = ((TextView) second.findViewById(R.id.tv_title)).getText().toString();
        // 59 + 1 = 60 is the rounded-up wait. The +2 variant is also accepted because the test
        // reads the clock after the app did, so its remaining time can fall one minute lower than
        // the app's.
        assertTrue(wait, wait.equals(second.getString(R.string.bonus_try_later_or_gamble, String.valueOf(waitSeconds / 60 + 1)))
                || wait.equals(second.getString(R.string.bonus_try_later_or_gamble, String.valueOf(waitSeconds / 60 + 2))));
    }
}
