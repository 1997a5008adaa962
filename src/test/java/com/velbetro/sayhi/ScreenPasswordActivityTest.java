/*
 * Exercises the keypad lock screen in three uses: setting a password, changing it, and unlocking
 * at launch. enter presses keys by their labels, so the tests rely on the pad being rows of
 * MagicButton keys whose text is a digit or the ok string. The set and change tests start the
 * screen from an intent with a preference key, the unlock test through the home activity's own
 * started intent, and every test reads the result back through OptionStore.
 */
package com.velbetro.sayhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.chat.OptionStore;

import common.customview.MagicButton;

import live.hala.HalaActivity;
import live.hala.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import live.hala.StandInRunner;
import live.hala.Users;
import org.robolectric.shadows.ShadowToast;

@RunWith(StandInRunner.class)
public class ScreenPasswordActivityTest {

    /** Types the digits, then presses ok, on the keypad. */
    private static void enter(ScreenPasswordActivity a, String digits) {
        // The trailing '=' stands for the ok key, so every call ends with a confirm; "12" presses
        // 1, 2, then ok, and "" presses only ok.
        for (char c : (digits + "=").toCharArray()) {
            final String label = c == '=' ? a.getString(R.string.ok) : String.valueOf(c);
            // Looked up again for each character, so a pad rebuilt between presses is still found.
            final ViewGroup pad = a.findViewById(R.id.layout_pad);
            for (int i = 0; i < pad.getChildCount(); i++) {
                final ViewGroup row = (ViewGroup) pad.getChildAt(i);
                for (int n = 0; n < row.getChildCount(); n++) {
                    final View key = row.getChildAt(n);
                    // Every key in every row is compared by text, and every match is clicked.
                    if (((MagicButton) key).getText().toString().equals(label)) {
                        key.performClick();
                    }
                }
            }
        }
    }

    private static ScreenPasswordActivity setup() {
        // The set and change tests start from this intent; the unlock test instead uses the intent
        // the home screen starts.
        return Robolectric.buildActivity(ScreenPasswordActivity.class,
                new Intent().putExtra("live.aha.dt7", "pre_screen_password")).setup().get();
    }

    /** Setting a password needs the same one twice; a mismatch asks again. */
    @Test
    public void setPasswordConfirmed() {
        final ScreenPasswordActivity a = setup();
        enter(a, "12");
        enter(a, "13");
        // A confirmation that differs shows the mismatch toast and stores nothing.
        assertEquals(a.getString(R.string.error_password_not_match), ShadowToast.getTextOfLatestToast());
        assertEquals("", OptionStore.getScPassword(a));
        // After a mismatch the flow starts over, so the password has to be given twice again.
        enter(a, "12");
        enter(a, "12");
        assertEquals("12", OptionStore.getScPassword(a));
        // Once confirmed, the screen closes itself.
        assertTrue(a.isFinishing());
    }

    /** A change needs the old password first; an empty new one turns the lock off. */
    @Test
    public void changeNeedsOldAndEmptyDisables() {
        final ScreenPasswordActivity a = setup();
        // Stored before the second screen is built, so that screen starts from an existing
        // password and asks for it first.
        OptionStore.saveScPassword(a, "12");
        final ScreenPasswordActivity b = setup();
        enter(b, "99");
        assertEquals(a.getString(R.string.error_invalid_password), ShadowToast.getTextOfLatestToast());
        // An empty entry after a wrong old password leaves the stored value untouched.
        enter(b, "");
        assertEquals("12", OptionStore.getScPassword(a));
        // The right old password is accepted, and the empty new one after it clears the stored
        // password.
        enter(b, "12");
        enter(b, "");
        assertEquals("", OptionStore.getScPassword(a));
        assertTrue(b.isFinishing());
    }

    /** The launcher locks behind the password; only the right one opens the home screen. */
    @Test
    public void unlockOpensHome() {
        final ScreenPasswordActivity s = setup();
        // The account and the password are both in place before the home activity is built, so the
        // first intent it starts is the lock screen.
        Users.saveAccount("5550401", 0, "");
        OptionStore.saveScPassword(s, "7");
        final HalaActivity home = Robolectric.buildActivity(HalaActivity.class).setup().get();
        final Intent lock = shadowOf(home).getNextStartedActivity();
        assertEquals(ScreenPasswordActivity.class.getName(), lock.getComponent().getClassName());

        // Built from the home screen's intent, so this instance runs in unlock mode.
        final ScreenPasswordActivity a = Robolectric.buildActivity(ScreenPasswordActivity.class, lock).setup().get();
        enter(a, "8");
        // A wrong password clears the field and keeps the screen open.
        assertEquals("", ((EditText) a.findViewById(R.id.et)).getText().toString());
        assertFalse(a.isFinishing());
        enter(a, "7");
        final Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(HalaActivity.class.getName(), next.getComponent().getClassName());
        // Defaulting to false means the assertion fails if the restart carries no such extra.
        assertTrue(next.getBooleanExtra("live.aha.dt8", false));
        assertTrue(a.isFinishing());
    }
}
