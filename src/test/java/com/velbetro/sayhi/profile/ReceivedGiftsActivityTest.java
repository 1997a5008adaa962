/*
 * Sends a gift from a second user to the logged-in one with SendStampRequest, then opens the
 * received-gifts list, taps the gift and picks the first item of its dialog to play it. A
 * hierarchy listener on the container records each view added to it, so the test can see that an
 * ImageView went up even after the animation has removed it. The second test sends a gift code
 * with no animation of its own and checks that a picture still shows.
 */
package com.velbetro.sayhi.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.request.SendStampRequest;

import java.util.ArrayList;
import java.util.List;

import live.hala.Users;
import live.hala.R;
import live.hala.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(StandInRunner.class)
public class ReceivedGiftsActivityTest {

    /** A gift sent by A shows in B's received gifts; tapping it and "play" animates its picture. */
    @Test
    public void giftFromAShowsInBsGiftsAndPlays() throws Exception {
        final String b = Users.logIn("5551001");
        final String[] a = Users.other("5551002");
        // The request runs as the sender with gift code 3, and 0 is the result expected on
        // success.
        assertEquals(0, Users.as(a, () -> new SendStampRequest(ApplicationProvider.getApplicationContext(), a[0], b, 3, System.currentTimeMillis())).execute());

        final ReceivedGiftsActivity activity = Robolectric.buildActivity(ReceivedGiftsActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(android.R.id.list);
        Users.waitFor(() -> list.getChildCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        // Tapping the row opens a choice dialog; its first item plays the gift.
        final AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        final FrameLayout stage = activity.findViewById(R.id.container);
        final List<View> shown = new ArrayList<>();
        // Registered before playing, so no added view is missed.
        stage.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override public void onChildViewAdded(View parent, View child) { shown.add(child); }
            @Override public void onChildViewRemoved(View parent, View child) {}
        });
        // A null view at position 0 selects the dialog's first item.
        choice.getListView().performItemClick(null, 0, 0);

        // Both at once: something was shown, and the container is empty again after the animation.
        Users.waitFor(() -> !shown.isEmpty() && stage.getChildCount() == 0);
        assertTrue(shown.get(0) instanceof ImageView);
        assertEquals(0, stage.getChildCount()); // removed once the animation ended
    }

    /** A gift whose code has no animation of its own in the app's config plays the default one. */
    @Test
    public void giftWithoutItsOwnAnimationPlaysTheDefault() throws Exception {
        final String b = Users.logIn("5551003");
        final String[] a = Users.other("5551004");
        // Code 13 is the gift with no animation of its own.
        assertEquals(0, Users.as(a, () -> new SendStampRequest(ApplicationProvider.getApplicationContext(), a[0], b, 13, System.currentTimeMillis())).execute());
        // Waits until the gift's row is stored, so the list has something to load.
        Users.waitFor(() -> Users.rows(a[0], null) == 1); // the gift's event is in

        final ReceivedGiftsActivity activity = Robolectric.buildActivity(ReceivedGiftsActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(android.R.id.list);
        Users.waitFor(() -> list.getChildCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        final FrameLayout stage = activity.findViewById(R.id.container);
        final List<View> shown = new ArrayList<>();
        stage.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override public void onChildViewAdded(View parent, View child) { shown.add(child); }
            @Override public void onChildViewRemoved(View parent, View child) {}
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);

        // Only the picture's appearance is checked; its removal is not awaited here.
        Users.waitFor(() -> !shown.isEmpty());
        assertTrue(shown.get(0) instanceof ImageView);
    }
}
