/*
 * Checks that the hobby picker allows at most five selections. It clicks list rows and counts the
 * rows whose text background was created from the selected drawable. After every click, the main
 * looper is idled for 50 ms so posted UI updates and toasts run before anything is asserted.
 */
package live.aha.n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;

import live.hala.R;
import live.hala.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(StandInRunner.class)
public class SetHobbiesActivityTest {

    /**
     * Robolectric records the resource a drawable was created from, so a row counts as selected
     * exactly when its tv background came from bt_hobby_set_sel.
     */
    private static int selected(ViewGroup list) {
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            final int res = shadowOf(list.getChildAt(i).findViewById(R.id.tv).getBackground()).getCreatedFromResId();
            n += res == R.drawable.bt_hobby_set_sel ? 1 : 0;
        }
        return n;
    }

    @Test
    public void atMostFiveHobbiesAndASelectedOneCanBeDropped() {
        // visible() attaches the activity's window before any rows are clicked.
        final SetHobbiesActivity a = Robolectric.buildActivity(SetHobbiesActivity.class).setup().visible().get();
        final ViewGroup list = a.findViewById(R.id.list);
        for (int i = 0; i < 5; i++) {
            list.getChildAt(i).performClick();
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // Selecting five rows raises no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        list.getChildAt(5).performClick();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // The sixth click is refused with the limit toast, and the count stays at five.
        assertEquals(a.getString(R.string.error_profile_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(5, selected(list));

        // Clicking a selected row deselects it, which leaves four.
        list.getChildAt(0).performClick(); // dropping one frees a place
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        list.getChildAt(5).performClick();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // Row 5 is now accepted, so the count is back to five; the single toast is still the one
        // from the refused click.
        assertEquals(5, selected(list));
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
