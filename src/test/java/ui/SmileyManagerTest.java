/*
 * Tests SmileyManager in two uses of the same smiley table: addSpans turns smiley texts inside a
 * SpannableString into ImageSpans drawn from the matching resources, and replaceWithEmoji turns
 * smiley texts in plain text into emoji characters. Both tests read their input texts from the
 * manager's own table at indexes 0 and 107, so they do not depend on the table's exact strings.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import live.hala.StandInRunner;

import live.hala.R;

@RunWith(StandInRunner.class)
public class SmileyManagerTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    /** Chat input: a typed smiley text becomes its picture; other text stays plain. */
    @Test
    public void smileyTextInChatGetsItsPicture() {
        final String first = SmileyManager.getInstance(context).getText(0);
        // Index 107 is checked against smiley_108 below, and index 0 against smiley_1, so drawable
        // names run one above the table index.
        final String last = SmileyManager.getInstance(context).getText(107);
        final SpannableString s = new SpannableString("hi " + first + " and " + last);

        SmileyManager.getInstance(context).addSpans(s);

        final ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        // getSpans gives no guaranteed order, so the two spans are ordered by where they start.
        final boolean inOrder = s.getSpanStart(spans[0]) < s.getSpanStart(spans[1]);
        final ImageSpan a = inOrder ? spans[0] : spans[1];
        final ImageSpan b = inOrder ? spans[1] : spans[0];
        // "hi " is three characters, so the first smiley's span starts at 3.
        assertEquals(3, s.getSpanStart(a));
        assertEquals(3 + first.length(), s.getSpanEnd(a));
        // The last smiley ends the string, so its span must end at s.length().
        assertEquals(s.length(), s.getSpanEnd(b));
        assertEquals(R.drawable.smiley_1, shadowOf(a.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.smiley_108, shadowOf(b.getDrawable()).getCreatedFromResId());
    }

    /** Notifications: smiley texts are shown as emoji, by the table's 1-based index. */
    @Test
    public void notificationTextGetsEmoji() {
        final String kiss = SmileyManager.getInstance(context).getText(0);
        final String cd = SmileyManager.getInstance(context).getText(107);

        assertEquals("a \uD83D\uDE1A b \uD83D\uDCBF", SmileyManager.replaceWithEmoji(context, "a " + kiss + " b " + cd));
    }
}
