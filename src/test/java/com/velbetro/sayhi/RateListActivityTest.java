/*
 * Logs a user in, opens the ratings list, fills in the rating dialog the list shows, and checks
 * that committing it adds exactly one item at the top, whose title line is the title and the
 * description joined by a newline.
 */
package com.velbetro.sayhi;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import live.hala.Users;
import live.hala.R;
import live.hala.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(StandInRunner.class)
public class RateListActivityTest {

    /** The ratings list loads, offers the rating dialog, and a posted rating goes on top of it. */
    @Test
    public void postedRatingShowsOnTopOfTheList() {
        Users.logIn("5558001");
        final RateListActivity ratings = Robolectric.buildActivity(RateListActivity.class).setup().get();
        // The dialog comes up asynchronously after the list opens, so it is polled for by its tag.
        Users.waitFor(() -> ratings.getSupportFragmentManager().findFragmentByTag("rateDlg") != null);
        final DialogFragment rate = (DialogFragment) ratings.getSupportFragmentManager().findFragmentByTag("rateDlg");
        ((EditText) rate.getDialog().findViewById(R.id.et_rate_title)).setText("Nice");
        ((EditText) rate.getDialog().findViewById(R.id.et_rate_desc)).setText("Works well");
        final RecyclerView list = ratings.findViewById(R.id.list);
        // Counted before committing, so the check can require exactly one new item.
        final int before = list.getAdapter().getItemCount();
        rate.getDialog().findViewById(R.id.btn_commit).performClick();

        // Also waits for a laid-out child, because getChildAt(0) is read below.
        Users.waitFor(() -> list.getAdapter().getItemCount() > before && list.getChildCount() > 0);
        assertEquals(before + 1, list.getAdapter().getItemCount());
        // The first child is the newest rating; title and description show on two lines.
        assertEquals("Nice\nWorks well", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
    }
}
