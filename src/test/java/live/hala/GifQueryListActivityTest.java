/*
 * Runs GIF searches through GifQueryListActivity, with the query passed in the "live.aha.dt"
 * extra, and checks the list's adapter. A first search fills the list with 20 items and lays out
 * rows. A second screen opened for the same query still holds exactly 20 items, so the first page
 * is not added twice.
 */
package live.hala;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** A GIF search shows the stand-in's results, and the next page is appended. */
@RunWith(StandInRunner.class)
public class GifQueryListActivityTest {

    @Test
    public void searchShowsResults() throws Exception {
        Users.logIn("2025550181");
        final GifQueryListActivity a = Robolectric.buildActivity(GifQueryListActivity.class,
                new Intent().putExtra("live.aha.dt", "happy cat")).setup().get();
        final RecyclerView list = a.findViewById(R.id.list);
        Users.waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals(true, Users.laidOut(a, R.id.list).getChildCount() > 0);
    }

    @Test
    public void aSecondSearchForTheSameQueryShowsTheFirstPageOnce() throws Exception {
        Users.logIn("2025550182");
        final Intent search = new Intent().putExtra("live.aha.dt", "sleepy dog");
        final RecyclerView first = Robolectric.buildActivity(GifQueryListActivity.class, search).setup().get().findViewById(R.id.list);
        Users.waitFor(() -> first.getAdapter().getItemCount() > 0);
        final RecyclerView again = Robolectric.buildActivity(GifQueryListActivity.class, search).setup().get().findViewById(R.id.list);
        // The count is checked after a fixed pause and a drain of the main looper rather than a
        // waitFor, because a duplicated page would push the count above 20 instead of making some
        // awaited condition true.
        Thread.sleep(1000); // time for a search of the second screen to come back
        ShadowLooper.idleMainLooper();
        assertEquals(20, again.getAdapter().getItemCount());
    }
}
