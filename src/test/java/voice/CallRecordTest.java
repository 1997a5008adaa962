/*
 * Tests the voice recorder on a chat screen. The test logs in, befriends another user and has that
 * user write, so a real chat with a stored message exists before it opens. It then shows the voice
 * panel and presses the record area. Without RECORD_AUDIO the first press only requests the
 * permission, and after the grant the same press starts recording. Back then stops the recording
 * while the chat stays open.
 */
package voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velbetro.sayhi.ChatActivity;
import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(StandInRunner.class)
public class CallRecordTest {

    /**
     * Only ACTION_DOWN at (10, 10) is dispatched, so the press is held with no release that could
     * end it.
     */
    private static void press(View button) {
        final long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void theChatRecorderAsksForTheMicThenRecordsAndBackCancels() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        Users.logIn("5558601");
        final String[] bob = Users.befriend(Users.other("5558602"));
        Users.writes(bob, "hello");
        final ChatActivity chat = Users.chat(bob[0]);
        // The recorder is read from ChatActivity's private chatInput field so that its panel and
        // recording state can be checked.
        final CallRecord recorder = ReflectionHelpers.<app.chat.ui.ChatInputBar>getField(chat, "chatInput").voiceRecorder;

        chat.findViewById(R.id.bt_voice).performClick();
        assertTrue(recorder.isPanelVisible());
        final View record = chat.findViewById(R.id.record_center_layout);
        press(record);
        // The first press answers with a permission request, checked by its request code, instead
        // of a recording.
        assertEquals(105, shadowOf(chat).getLastRequestedPermission().requestCode);
        assertFalse(recorder.isRecording());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        press(record);
        assertTrue(recorder.isRecording());

        chat.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(recorder.isRecording());
        assertFalse(chat.isFinishing());
    }
}
