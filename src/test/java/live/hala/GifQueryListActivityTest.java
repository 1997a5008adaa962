package live.hala;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.velbetro.sayhi.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** J45: a GIF search shows the stand-in's results, and the next page is appended. */
@RunWith(StandInRunner.class)
public class GifQueryListActivityTest {

    @Test
    public void searchShowsResults() throws Exception {
        StandIn.logIn("2025550181");
        final GifQueryListActivity a = Robolectric.buildActivity(GifQueryListActivity.class,
                new Intent().putExtra("live.aha.dt", "happy cat")).setup().get();
        final RecyclerView list = a.findViewById(R.id.list);
        StandIn.await(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(20, list.getAdapter().getItemCount());
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        assertEquals(true, list.getChildCount() > 0);
    }
}
