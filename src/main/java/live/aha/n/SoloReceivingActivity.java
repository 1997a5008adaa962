package live.aha.n;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;

import org.json.JSONObject;

import app.chat.ServerUrls;
import app.request2.DeclineFriendRequest;

import chat.model.Buddy;
import chat.model.UserProfile;
import chat.model.UserSnapshot;

import live.hala.R;
import live.hala.Tracking;

/**
 * The incoming-call screen: rings until the call is accepted (SoloCallingActivity takes over as
 * the answering side), declined (the caller is told) or cancelled by the caller (the event
 * handler finishes `current`); unanswered, it ends as a missed call. Extras: "live.aha.dt" caller
 * id, dt3 call id, dt6 video, dt5 the call status, dt7 the call's message row, dt8 the caller's
 * profile JSON.
 */
public class SoloReceivingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The screen that is ringing now, if any.
     */
    public static SoloReceivingActivity current;

    private String remoteId;
    private String callId;
    private boolean isVideoCall;
    private String messageUri;
    private MediaPlayer ringPlayer;
    private Buddy caller;
    private boolean accepted;

    public String getRemoteId() {
        return remoteId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rings over the lock screen and turns the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.activity_solo_receiving);

        final Intent intent = getIntent();
        remoteId = intent.getStringExtra("live.aha.dt");
        callId = intent.getStringExtra("live.aha.dt3");
        isVideoCall = intent.getBooleanExtra("live.aha.dt6", true);
        messageUri = intent.getStringExtra("live.aha.dt7");
        caller = IMWrapper.getBuddyByHiNo(this, remoteId);
        if (caller == null && intent.hasExtra("live.aha.dt8")) {
            try {
                caller = UserProfile.fromJson(new JSONObject(intent.getStringExtra("live.aha.dt8"))).getUser();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A call given up before its ring came on screen (its line already reads missed) ends here.
        if (caller == null || remoteId == null || !ringing()) {
            finish();
            return;
        }
        current = this;

        ((TextView) findViewById(R.id.tv_name_large)).setText(caller.getBestName(this));
        ((TextView) findViewById(R.id.tv_call_status)).setText(isVideoCall ? R.string.call_video : R.string.call_audio);
        Buddy.loadAvatar(this, IMWrapper.getInstance(), (ImageView) findViewById(R.id.iv_avatar_large),
                caller.getImageName(), caller.getGender(), null);
        findViewById(R.id.bt_accept).setOnClickListener(this);
        findViewById(R.id.bt_decline).setOnClickListener(this);

        ringPlayer = MediaPlayer.create(this, Tracking.getCallRingtone());
        if (ringPlayer != null) {
            ringPlayer.setLooping(true);
            ringPlayer.start();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_accept) {
            accept();
        } else if (v.getId() == R.id.bt_decline) {
            decline();
        }
    }

    @Override
    public void onBackPressed() {
        decline();
    }

    /**
     * Opens the call as the answering side (dt2 is the status the event handler gave, 3: no ringing,
     * the callee's call records), in the caller's room, on the
     * room server that MessageSender.sendCard gives the caller.
     */
    private void accept() {
        accepted = true;
        stopRingtone();
        final Intent intent = new Intent(this, SoloCallingActivity.class);
        intent.setData(Uri.parse(ServerUrls.strategyUrl));
        intent.putExtra("live.aha.dt", remoteId);
        intent.putExtra("org.appspot.apprtc.ROOMID", callId);
        intent.putExtra("org.appspot.apprtc.VIDEO_CALL", isVideoCall);
        intent.putExtra("live.aha.dt2", getIntent().getIntExtra("live.aha.dt5", 3));
        intent.putExtra("live.aha.dt3", messageUri);
        startActivity(intent);
        finish();
    }

    /**
     * Type 0: a plain decline, which the caller shows as "declined".
     */
    private void decline() {
        stopRingtone();
        DeclineFriendRequest.declineFriend(this, callId, 0, null);
        finish();
    }

    private void stopRingtone() {
        if (ringPlayer != null) {
            try {
                ringPlayer.stop();
            } catch (Exception ignored) {
            }
            ringPlayer.release();
            ringPlayer = null;
        }
    }

    /**
     * Whether the call's chat line still reads as ringing ("c://3/"): the caller giving up turns it
     * into a missed call elsewhere too (HalaActivity), with its History row.
     */
    private boolean ringing() {
        if (messageUri == null) {
            return true;
        }
        try (Cursor c = getContentResolver().query(Uri.parse(messageUri), new String[]{"note"}, null, null, null)) {
            return c != null && c.moveToFirst() && c.getString(0).startsWith("c://3/");
        }
    }

    /**
     * A ring that closes unanswered (declined, or given up by the caller) turns the call's chat
     * line and the call history into a missed call, as the event handler does for a late call.
     */
    @Override
    protected void onDestroy() {
        stopRingtone();
        if (current == this) {
            current = null;
        }
        if (isFinishing() && caller != null && !accepted && ringing()) {
            if (messageUri != null) {
                ChatDataHelper.resolveMessageUri(getContentResolver(), remoteId, isVideoCall, 6, Uri.parse(messageUri), null);
            }
            ChatDataHelper.insertBuddy(getContentResolver(), new UserSnapshot(caller, 6, 0, isVideoCall));
        }
        super.onDestroy();
    }
}
