/*
 * Tests HalaUtils.parseStatus, which turns a JSON status string into a Pair of text and mood icon
 * id, falling back to the default status text and mood 0.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.core.util.Pair;
import androidx.test.core.app.ApplicationProvider;

import live.hala.R;
import live.hala.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(StandInRunner.class)
public class HalaUtilsTest {

    /**
     * Checks one input; a null text means the default status string is expected, and the JSON is
     * the assertion message.
     */
    private static void status(String json, String text, int mood) {
        final Context c = ApplicationProvider.getApplicationContext();
        final Pair p = HalaUtils.parseStatus(c, json);
        assertEquals(json, text == null ? c.getString(R.string.status_default) : text, p.first);
        assertEquals(json, mood, p.second);
    }

    @Test
    public void statusTextAndMoodParsedWithTheirDefaults() {
        final int[] moods = HalaUtils.getMoodResIds();
        // An empty string gives the default text and mood 0.
        status("", null, 0);
        // Mood 3 maps to entry 3 of the mood icon array, the fourth icon.
        status("{\"s\":\"Busy\",\"m\":3,\"d\":[1]}", "Busy", moods[3]);
        status("{\"d\":[1]}", null, 0); // hobbies only: the default status, no mood
        status("{\"s\":\"Away\",\"m\":99}", "Away", moods[0]); // unknown mood: the first icon
        status("not json", null, 0);
    }
}
