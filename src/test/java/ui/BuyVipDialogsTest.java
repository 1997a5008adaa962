/*
 * Opens the VIP offer from the profile and confirms it, expecting the purchase to fail with the
 * "feature not supported" toast and leave the account without VIP.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.fragment.app.DialogFragment;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.profile.MyProfileActivity;

import live.hala.Users;
import live.hala.R;
import live.hala.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(StandInRunner.class)
public class BuyVipDialogsTest {

    /** Buying VIP from the profile ends unpaid: the billing library finds no store here. */
    @Test
    public void vipPurchaseEndsUnpaid() {
        Users.logIn("5557001");
        final MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        profile.findViewById(R.id.layout_vip).performClick();
        // The dialog arrives through the fragment manager after the click, so it is polled for by
        // its tag.
        Users.waitFor(() -> profile.getSupportFragmentManager().findFragmentByTag("buyVipDlg") != null);
        final DialogFragment offer = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("buyVipDlg");
        // The confirm button lives in the fragment's own view, which exists once the dialog is
        // shown.
        offer.requireView().findViewById(android.R.id.button1).performClick();
        Users.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(profile.getString(R.string.error_feature_not_supported), ShadowToast.getTextOfLatestToast());
        assertFalse(ChatDataHelper.isVip(profile));
    }
}
