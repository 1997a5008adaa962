package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import live.hala.StandInRunner;

/** The Util rules that requests, official chats, the smiley panel and pictures rest on. */
@RunWith(StandInRunner.class)
public class UtilTest {

    @Test
    public void everyRequestCarriesPlatformVersionAndUptime() {
        String params = Util.appendAppParams(ApplicationProvider.getApplicationContext(),
                new StringBuilder("s=1&")).toString();
        assertTrue(params, params.matches("s=1&type=0&vn=\\d+&vts=-?\\d+"));
    }

    @Test
    public void officialAccountsAreTheReservedIds() {
        assertTrue(Util.isPresetUserId("10003"));
        assertTrue(Util.isPresetUserId("10004"));
        assertFalse(Util.isPresetUserId("10010"));
        assertFalse(Util.isPresetUserId("100031"));
        assertFalse(Util.isPresetUserId("1000a"));
        assertFalse(Util.isPresetUserId(null));
    }

    @Test
    public void smileyGoesInAtTheCursorOrReplacesTheSelection() {
        EditText et = new EditText(ApplicationProvider.getApplicationContext());
        et.setText("hello world");
        et.setSelection(5);
        Util.insertAtCursor(et, "[kiss]");
        assertEquals("hello[kiss] world", et.getText().toString());
        et.setSelection(0, 5);
        Util.insertAtCursor(et, ":)");
        assertEquals(":)[kiss] world", et.getText().toString());
    }

    @Test
    public void pictureSampleSizeKeepsAtLeastTheAskedSize() {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.outWidth = 4000;
        o.outHeight = 3000;
        assertEquals(8, Util.calculateSampleSize(o, 480, 360));
        assertEquals(4, Util.calculateSampleSize(o, 501, 360));
        o.outWidth = 400;
        o.outHeight = 300;
        assertEquals(1, Util.calculateSampleSize(o, 480, 360));
    }
}
