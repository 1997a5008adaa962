package voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.request.SendMessageRequest;
import com.velbetro.sayhi.ChatActivity;
import com.velbetro.sayhi.IMWrapper;
import live.hala.R;
import live.hala.Pair;
import live.hala.StandInRunner;
import live.hala.Users;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(StandInRunner.class)
public class CallRecordTest {

    @After
    public void logOut() {
        Users.logOut();
    }

    private static void press(View button) {
        final long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void theChatRecorderAsksForTheMicThenRecordsAndBackCancels() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final String me = Users.signUp("5558601");
        final String[] bob = Users.other("5558602");
        Pair.befriend(RuntimeEnvironment.getApplication(), "5558601", me, "5558602", bob[0]);
        Users.as(bob, () -> new SendMessageRequest(app, me, "hello", null, System.currentTimeMillis(), false)).execute();
        Users.waitFor(() -> IMWrapper.getBuddyByHiNo(app, bob[0]) != null);
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("live.aha.dt", bob[0])).setup().get();
        final CallRecord recorder = ReflectionHelpers.<app.chat.ui.ChatInputBar>getField(chat, "chatInput").voiceRecorder;

        chat.findViewById(R.id.bt_voice).performClick();
        assertTrue(recorder.isPanelVisible());
        final View record = chat.findViewById(R.id.record_center_layout);
        press(record);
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
