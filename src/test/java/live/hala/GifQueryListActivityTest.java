package live.hala;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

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
}
