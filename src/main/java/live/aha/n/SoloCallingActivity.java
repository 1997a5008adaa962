/*
 * Runs a one-to-one audio or video call screen. onCreate sets window flags and the layout, then
 * startCallOrRequest either asks for the missing camera, microphone and Bluetooth permissions or
 * goes straight to startCall. startCall reads the call parameters from the launching intent,
 * builds the ChatViewWrap and VideoChatViewHelper, and arms a 45-second no-answer timeout on the
 * handler. The callStarted flag, set only in startCall, gates pause, resume, destroy, leave-hint
 * and back handling so that they touch call objects only after setup began. While the screen is
 * resumed, a local broadcast receiver handles decline, points, gift and remote-cancel events, and
 * the onCallConnecting/onCallConnected callbacks cancel the timeout and switch the UI.
 */
package live.aha.n;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.CallActivity;

import app.chat.NotificationHelper;

import app.chatview.ChatViewWrap;
import app.chatview.ImageLoader;
import app.chatview.VideoChatViewHelper;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.profile.ReceivedGiftsActivity;

import common.customview.MessageAlertBuilder;

import java.util.ArrayList;
import java.util.List;

import live.hala.R;
import live.hala.Tracking;

import app.match.MainScreenController;

import chat.model.Buddy;
import chat.model.GiftItem;
import chat.model.GiftRecord;
import chat.model.UserSnapshot;

import org.json.JSONObject;
import org.webrtc.AHACamera1Capturer;
import org.webrtc.AHACamera1Session;
import org.webrtc.AHASurfaceViewRenderer;
import org.webrtc.EffectsArVideoProcessor;
import org.webrtc.EglBase;

import app.theme.ThemeSupport;

import app.util.AndroidVersion;
import app.util.AnimationLoader;
import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.Util;

public class SoloCallingActivity extends AppCompatActivity implements
        AHACamera1Capturer.AHACamera1SessionCreateListener, CallActivity {
    /**
     * Created only when callerStatus is 1; stopRingtone releases it and sets it back to null.
     */
    private MediaPlayer ringPlayer;
    protected TextView pointsText;
    /**
     * Created in startCall and handed to the call manager; released in onDestroy.
     */
    EglBase eglBase;
    /**
     * Compared with the "live.aha.dt" extra of decline and remote-cancel broadcasts, so events for
     * another room do not end this screen.
     */
    private String roomId;
    private Buddy friend;
    protected ChatViewWrap callSession;
    private VideoChatViewHelper callManager;
    /**
     * Parsed from the "live.aha.dt3" extra; it is also passed to ChatViewWrap and used when
     * logging a remotely cancelled call.
     */
    private Uri mediaUri;
    private boolean isVideoCall;
    private TextView statusText;
    private TextView nameText;
    /**
     * Built and loaded lazily on the first showGift call, then reused for later gifts.
     */
    private AnimationLoader giftAnimator;
    /**
     * Assigned only in onUserLeaveHint, so the other users check for null in case the user never
     * left the screen.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FrameLayout giftContainer;
    private TextView audioTimerText;
    /**
     * Delivers the 0x4B2 no-answer message and also runs timerTask. A Runnable posted with
     * postDelayed goes to its own run method. Any plain message reaching TimeoutHandler ends the
     * screen, because handleMessage does not look at msg.what.
     */
    private Handler handler = new TimeoutHandler();
    /**
     * Created on the first finished gift animation and reused, so later gifts go into the same
     * view.
     */
    private RecyclerView giftList = null;
    /**
     * Ticks once a second while audioTimerText is set, rescheduling itself each time. For a video
     * call the field stays null, so the first run does nothing and the loop never starts. If an
     * exception is thrown before postDelayed, the loop stops.
     */
    private final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            try {
                TextView audioTimerViewHolder = audioTimerText;
                if (audioTimerViewHolder != null) {
                    // Elapsed whole seconds since callSession.lastSeen. For example, 65,400 ms
                    // gives 65, and integer division drops the 400 ms.
                    int delta = (int) ((System.currentTimeMillis() - callSession.lastSeen) / 1000L);
                    audioTimerViewHolder.setText(Util.formatDuration(delta));
                    // Removing pending copies first keeps at most one tick queued, even if the
                    // task was posted twice.
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 1000L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Stored when the capturer reports a new camera session.
     */
    private AHACamera1Session cameraSession = null;

    private static final int CALL_REQUEST_CODE = 105;

    /**
     * Set at the very start of startCall. It stays true even when startCall then finishes because
     * of a bad media URI, so the lifecycle methods must still null-check callManager.
     */
    private boolean callStarted = false;
    /**
     * Time of the first back press in the double-press window; 0 means no press is pending.
     */
    private long lastBackPress = 0L;

    /**
     * When this request code returns, onActivityResult re-checks permissions in the same way as
     * startCallOrRequest.
     */
    private static final int OVERLAY_PERMISSION_REQ_CODE = 997;
    /**
     * Registered in onResume and unregistered in onPause, so these events are handled only while
     * the screen is in the foreground. Each branch is wrapped so that a bad extra only drops that
     * event.
     */
    private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent recvIt) {
            try {
                final String action = recvIt.getAction();
                LogUtil.i("SolCallAct", "recvIt action:" + action);

                if (action.equals("aha.friend.decline")) {
                    final String hiNoReceived = recvIt.getStringExtra("live.aha.dt");
                    callManager.markRemoteHungUp();
                    // Only a decline for this roomId ends the call; a decline for any other room
                    // goes no further than the markRemoteHungUp call above.
                    if (hiNoReceived.equals(roomId)) {
                        final String s;
                        // The "live.aha.dt2" code picks the toast: 1 busy, 2 slow network with the
                        // friend's name, 0 declined, and any other value a generic retry message.
                        // A missing extra defaults to 0, so it reads as a plain decline.
                        int errorCode = recvIt.getIntExtra("live.aha.dt2", 0);
                        switch (errorCode) {
                            case 1:    // user is busy
                                s = getString(R.string.call_busy);
                                break;
                            case 2:
                                s = getString(R.string.call_decline_network_slow, friend.getBestName(SoloCallingActivity.this));
                                break;
                            case 0:
                                s = getString(R.string.call_declined);
                                break;
                            default:
                                s = getString(R.string.error_try_later);
                                break;
                        }
                        Util.showLongToast(SoloCallingActivity.this, s);
                        // Hangs up through the call manager before finishing, so the manager gets
                        // a hang-up call before onDestroy runs hangUp again.
                        onCallHangUp();
                        finish();
                    }
                } else if (action.equals("aha.ptschngd")) {
                    // Refreshes the points counter, although startCall hides pointsText.
                    ImageLoader.setCountText(SoloCallingActivity.this, pointsText);
                } else if ("aha.gift.receive".equals(action)) {
                    try {
                        // The gift arrives as a JSON string. A parse failure is caught here, so
                        // only that gift is lost and the receiver keeps working.
                        final String jsonString = recvIt.getStringExtra("live.aha.dt");
                        final GiftRecord record = GiftRecord.fromJson(SoloCallingActivity.this, new JSONObject(jsonString));
                        // playSound true means the item is also added to the chat gift list once
                        // its animation ends.
                        showGift(record.item, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (action.equals("aha.friend.remotecel")) {
                    final String recoHiNo = recvIt.getStringExtra("live.aha.dt");
                    if (recoHiNo.equals(roomId)) {
                        // Records the missed call with status value 6, then stores a matching
                        // buddy snapshot and shows a chat notification before closing the screen.
                        ChatDataHelper.resolveMessageUri(getContentResolver(), friend.getBuddyId(),
                                isVideoCall, 6, mediaUri, null);

                        final UserSnapshot snapshot = new UserSnapshot(friend,
                                6, 0, isVideoCall);
                        ChatDataHelper.insertBuddy(getContentResolver(), snapshot);
                        NotificationHelper.showChatNotification(SoloCallingActivity.this, friend,
                                6, isVideoCall);
                        Util.showLongToastRes(SoloCallingActivity.this, R.string.call_canceled);
                        finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Filled in the constructor with the four actions that callReceiver branches on.
     */
    private final IntentFilter receiverFilter = new IntentFilter();

    public SoloCallingActivity() {
        receiverFilter.addAction("aha.friend.decline");
        receiverFilter.addAction("aha.ptschngd");
        receiverFilter.addAction("aha.gift.receive");
        receiverFilter.addAction("aha.friend.remotecel");
    }

    // Lets the avatar callbacks read the current friend.
    static Buddy getFriend(SoloCallingActivity activity) {
        // Returns the field as it is, which is null until startCall assigns it.
        return activity.friend;
    }

    /**
     * Requests only the permissions that are not yet granted. BLUETOOTH_CONNECT is added only
     * above Android R. The answer comes back in onRequestPermissionsResult under
     * CALL_REQUEST_CODE.
     */
    private void requestCallPermissions() {
        final List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), CALL_REQUEST_CODE);
    }

    /**
     * Reads the call parameters and builds the call objects. Callers reach it only after
     * needsPermissions returned false or the permission result allowed it.
     */
    private void startCall() {
        callStarted = true;

        eglBase = EglBase.create();
        Tracking.beginCall();
        // Arms a 45,000 ms no-answer timeout. onCallConnecting, onCallConnected and onDestroy
        // remove it; otherwise TimeoutHandler closes the screen.
        handler.sendEmptyMessageDelayed(0x4B2, 45000);
        final Intent intent = getIntent();
        // Looks up the friend from the "live.aha.dt" extra. Later lines call methods on it, so
        // this lookup must yield a buddy.
        friend = IMWrapper.getBuddyByHiNo(this, intent.getStringExtra("live.aha.dt"));
        // A missing extra defaults to a video call.
        isVideoCall = intent.getBooleanExtra("org.appspot.apprtc.VIDEO_CALL", true);
        roomId = intent.getStringExtra("org.appspot.apprtc.ROOMID");
        try {
            // If parsing throws NullPointerException, the screen finishes and returns before any
            // call objects exist. By then eglBase and the timeout are already set, and onDestroy
            // clears both.
            mediaUri = Uri.parse(intent.getStringExtra("live.aha.dt3"));
        } catch (NullPointerException e) {
            e.printStackTrace();
            try {
                finish();
            } catch (Exception ignore) {
            }
            return;
        }

        // A missing extra gives -1, which takes the non-1 branches below.
        final int callerStatus = intent.getIntExtra("live.aha.dt2", -1);
        callSession = new ChatViewWrap(this, callerStatus, isVideoCall, mediaUri, friend);
        callSession.onRoomChanged(friend);
        // Goes through the overridable factory; getIntent() returns the same intent that was read
        // above.
        callManager = this.createCallManager(this, getIntent(), callSession, eglBase);
        ((AHASurfaceViewRenderer) findViewById(R.id.local_video_view)).setBlackScreenColor(
                ContextCompat.getColor(this, R.color.matching_bkg));
        callManager.bindViews(findViewById(R.id.layout_total), null);

        statusText = findViewById(R.id.tv_call_status);
        // Status 1 shows the remote view full screen, a calling label and an end-call button, and
        // it plays the ringtone below. Any other value shows "connecting".
        if (callerStatus == 1) {
            callManager.setRemoteFullscreen(true);
            if (isVideoCall) {
                statusText.setText(R.string.calling_video);
            } else {
                statusText.setText(R.string.calling_audio);
            }
            findViewById(R.id.bt_end_call).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCallHangUp();
                }
            });
        } else {
            statusText.setText(R.string.calling_connecting);
            if (isVideoCall) {
                // With video and a status other than 1, the end-call button is hidden, and
                // handleBack's double press is then the way to hang up.
                findViewById(R.id.bt_end_call).setVisibility(View.GONE);
            } else {
                findViewById(R.id.bt_end_call).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopRingtone();
                        onCallHangUp();
                    }
                });
            }
        }
        nameText = findViewById(R.id.tv_name_large);
        nameText.setText(friend.getBestName(this));

        if (callerStatus == 1) {
            // The ringtone loops until stopRingtone runs on connect, on timeout, on the end button
            // path or in onDestroy.
            ringPlayer = MediaPlayer.create(this, Tracking.getCallRingtone());
            ringPlayer.setLooping(true);
            ringPlayer.start();
        }
        final ImageView avatarView = findViewById(R.id.iv_avatar_large);
        // AvatarListener reloads this image when the loader reports update code 0.
        Buddy.loadAvatar(this, IMWrapper.getInstance(), avatarView, friend.getImageName(),
                friend.getGender(), new AvatarListener(this, avatarView));

        if (!isVideoCall) {
            // Only audio calls get the timer view; leaving it null for video is what keeps
            // timerTask idle.
            audioTimerText = findViewById(R.id.tv_audio_timer);
        }
        pointsText = findViewById(R.id.tv_points);
        pointsText.setVisibility(View.GONE);

        giftContainer = findViewById(R.id.gift_anim_container);
    }

    /**
     * Stops, releases and nulls the player only while it is playing. Once the field is null,
     * repeat calls do nothing.
     */
    private void stopRingtone() {
        if (ringPlayer != null) {
            if (ringPlayer.isPlaying()) {
                ringPlayer.stop();
                ringPlayer.release();
                ringPlayer = null;
            }
        }
    }

    private boolean needsPermissions() {
        // Below API 23 permissions are granted at install, so none are requested.
        if (AndroidVersion.getSdkInt() < 23) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // BLUETOOTH_CONNECT counts only above Android R, the same rule that requestCallPermissions
        // applies.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED;
    }

    private void startCallOrRequest() {
        if (needsPermissions()) {
            requestCallPermissions();
        } else {
            startCall();
        }
    }

    /**
     * Only denials of CAMERA and RECORD_AUDIO block the call. A denied BLUETOOTH_CONNECT is
     * skipped by the loop, and an empty result array leaves both flags true, so startCall runs in
     * either case. requestCode is not checked.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isCameraOkay = true;
        boolean isAudioOkay = true;
        for (int i = 0, l = grantResults.length; i < l; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            if (permissions[i].equals(Manifest.permission.CAMERA)) {
                isCameraOkay = false;
            } else if (TextUtils.equals(permissions[i], Manifest.permission.RECORD_AUDIO)) {
                isAudioOkay = false;
            }
        }
        if (isCameraOkay && isAudioOkay) {
            startCall();
        } else if (isCameraOkay) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                new MessageAlertBuilder(this, 1)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.permission_record_audio_explain)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ActivityCompat.requestPermissions(SoloCallingActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, CALL_REQUEST_CODE);
                            }
                        }).show();
            } else {
                ChatDataHelper.showPermissionDialog(this,
                        getString(R.string.permission_record_audio_set_in_settings));
            }
        } else if (isAudioOkay) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                new MessageAlertBuilder(this, 1)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.permission_camera_explain)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ActivityCompat.requestPermissions(SoloCallingActivity.this, new String[]{Manifest.permission.CAMERA}, CALL_REQUEST_CODE);
                            }
                        }).show();
            } else {
                ChatDataHelper.showPermissionDialog(this,
                        getString(R.string.permission_camera_set_in_settings));
            }
        } else {
            // Both were refused. The camera is explained first; a later grant comes back through
            // this method, and the next round then covers the microphone.
            final boolean shouldExplainCamera = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
            final boolean shouldExplainMic = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO);

            if (shouldExplainCamera) {
                new MessageAlertBuilder(this, 1)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.permission_camera_explain)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ActivityCompat.requestPermissions(SoloCallingActivity.this, new String[]{Manifest.permission.CAMERA}, CALL_REQUEST_CODE);
                            }
                        }).show();
            } else if (shouldExplainMic) {
                new MessageAlertBuilder(this, 1)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.permission_record_audio_explain)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ActivityCompat.requestPermissions(SoloCallingActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, CALL_REQUEST_CODE);
                            }
                        }).show();
            } else {
                ChatDataHelper.showPermissionDialog(this,
                        getString(R.string.permission_audio_camera_set_in_settings));
            }
        }
    }

    /**
     * Keeps the new session and, when the call manager has a local renderer, mirrors the preview
     * for a front camera. The mirror change is posted with runOnUiThread.
     */
    @Override
    public void onCamera1SessionCreate(AHACamera1Session session) {
        this.cameraSession = session;
        if (callManager.localRenderer != null && callManager != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        callManager.setMirror(session.isFrontCamera());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Runs on every creation, before any permission check, so window and layout setup always
     * happen even if the call never starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced on every Android version except O (API 26).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        final Window window = getWindow();
        // These flags let the call show over the lock screen, turn the display on and keep it on.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        MainScreenController.setupStatusBar(this);
        setContentView(R.layout.activity_solo_calling);
        ((SurfaceView) findViewById(R.id.local_video_view)).setZOrderMediaOverlay(true);
        if (ThemeSupport.isExpired()) {
            // The effect processor is requested only when ThemeSupport.isExpired() returns true.
            EffectsArVideoProcessor.getEffectProcessor(this);
        }
        startCallOrRequest();
        // handleBack decides whether a back press is consumed.
        NavTransitions.handleBackPress(this, this::handleBack, 3);
    }

    @Override
    protected void onDestroy() {
        // Nothing was built if the call never started, so only super runs.
        if (!callStarted) {
            super.onDestroy();
            return;
        }

        // Cleanup order: ringtone, call manager hang-up and its toast and dialogs, the EGL
        // context, pending timeout and timer ticks, and the background notification.
        // Tracking.endCall runs last, matching Tracking.beginCall in startCall.
        stopRingtone();
        if (callManager != null) {
            callManager.hangUp();
            if (callManager.toast != null) {
                callManager.toast.cancel();
            }
            callManager.dialogEnabled = false;
        }
        if (eglBase != null) {
            eglBase.release();
        }
        handler.removeMessages(0x4B2);
        handler.removeCallbacks(timerTask);
        if (notificationManager != null) {
            notificationManager.cancel(1);
        }
        super.onDestroy();
        Tracking.endCall();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The receiver and video source exist only after startCall, so there is nothing to undo
        // before that.
        if (!callStarted) {
            return;
        }

        if (callManager != null) {
            callManager.dialogEnabled = false;
            if (callManager.peerClient != null) {
                // Stops camera capture while the screen is not visible; onResume starts it again.
                callManager.peerClient.stopVideoSource();
            }
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the background-call notification whenever the screen returns, even before the
        // call starts.
        if (notificationManager != null) {
            notificationManager.cancel(1);
        }

        if (!callStarted) {
            return;
        }

        if (callManager != null) {
            callManager.dialogEnabled = true;
            if (callManager.peerClient != null) {
                callManager.peerClient.startVideoSource();
            }
        }
        // Paired with the unregister in onPause, so broadcasts are handled only while resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(callReceiver, receiverFilter);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!callStarted) {
            return;
        }

        // Posts ongoing notification id 1 when the user leaves mid-call. Tapping it reopens this
        // activity with SINGLE_TOP and the friend's id. FLAG_CANCEL_CURRENT replaces any earlier
        // pending intent. onResume, TimeoutHandler and onDestroy cancel it.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this, "hala_notif");
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        // An empty name is used when the friend is not yet known.
        notificationBuilder.setContentTitle(getString(R.string.title_email, friend == null ? "" : friend.getBestName(this)));
        notificationBuilder.setContentText(getString(R.string.home_notice_text));
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(true);
        final Intent intent = new Intent(this, SoloCallingActivity.class);
        if (friend != null) {
            intent.putExtra("live.aha.dt", friend.getBuddyId());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        notificationBuilder.setContentIntent(pi);
        notificationManager.notify(1, notificationBuilder.build());
    }

    @Override
    public void onCallHangUp() {
        // callManager is null if startCall never ran or stopped early, in which case this does
        // nothing.
        if (callManager != null) {
            callManager.onCallHangUp();
        }
    }

    @Override
    public void onCallConnecting() {
        statusText.setText(R.string.calling_connecting);
        // Once connecting begins, the no-answer timeout no longer applies.
        handler.removeMessages(0x4B2);
    }

    @Override
    public void onCallConnected() {
        // Video hides the status, name and end button and shows the exit button instead. Audio
        // shows the timer, whose first tick comes 1,000 ms later. Both cases then shrink the
        // remote view and cancel the timeout.
        stopRingtone();
        if (isVideoCall) {
            statusText.setVisibility(View.GONE);
            nameText.setVisibility(View.GONE);
            findViewById(R.id.bt_end_call).setVisibility(View.GONE);
            findViewById(R.id.bt_exit).setVisibility(View.VISIBLE);
        } else {
            statusText.setText(R.string.call_audio);
            audioTimerText.setVisibility(View.VISIBLE);
            handler.postDelayed(timerTask, 1000);
            Util.showLongToastRes(SoloCallingActivity.this, R.string.hint_place_phone_to_ear);
        }
        findViewById(R.id.layout_hidden).setVisibility(View.VISIBLE);
        findViewById(R.id.bt_chat).setVisibility(View.VISIBLE);
        callManager.setRemoteFullscreen(false);
        handler.removeMessages(0x4B2);
    }

    @Override
    public VideoChatViewHelper getCallEvents() {
        // Returns null until startCall creates the manager.
        return callManager;
    }

    /**
     * Protected factory so a subclass can supply a different helper; this activity is passed as
     * the call callback.
     */
    protected VideoChatViewHelper createCallManager(Activity context, Intent intent, ChatViewWrap chatView, EglBase eg) {
        return new VideoChatViewHelper(context, intent, chatView, eg, this);
    }

    /**
     * The animation plays only when giftContainer is set, which happens at the end of startCall.
     * With playSound false, no done-listener is attached, so the gift is animated but not added to
     * the chat gift view.
     */
    public void showGift(GiftItem mGiftItem, boolean playSound) {
        if (giftAnimator == null) {
            giftAnimator = new AnimationLoader(this, getPackageName());
            giftAnimator.loadJson();
        }
        ReceivedGiftsActivity.OnAnimationDoneListener mListener = null;
        if (playSound) {
            mListener = new ReceivedGiftsActivity.OnAnimationDoneListener() {
                @Override
                public void onAnimationDone() {
                    if (callSession != null) {
                        if (giftList == null) {
                            giftList = callSession.createGiftView();
                        }
                        callSession.showGiftInView(giftList, mGiftItem);
                    }
                }
            };
        }
        if (giftContainer != null) {
            ReceivedGiftsActivity.showGiftAnimation(this, giftContainer, giftAnimator, mGiftItem.getKey(), mListener, 0);
        }
    }

    /**
     * Stops the ringtone and closes the screen. When the friend is known, it also shows a
     * no-response toast and clears the background notification.
     */
    class TimeoutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                stopRingtone();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (friend != null) {
                Util.showLongToast(SoloCallingActivity.this,
                        getString(R.string.solo_call_no_response, friend.getBestName(SoloCallingActivity.this)));
                if (notificationManager != null) {
                    notificationManager.cancel(1);
                }
            }
            finish();
        }
    }

    /**
     * Handle back press with double-tap to quit logic
     */
    private boolean handleBack() {
        // If call hasn't started yet, allow normal back
        if (!callStarted) {
            // Returning false leaves the press unconsumed.
            return false;
        }

        // If emoji panel is open, close it first
        if (callSession.emojiPanel != null && callSession.emojiPanel.isShowing()) {
            // The first back press only closes the emoji panel.
            callSession.emojiPanel.toggle();
            return true;
        }

        // Double-tap to hang up
        long now = System.currentTimeMillis();
        // The window is 6,000 ms. For example, a first press at 10,000 is stored; a second at
        // 14,000 gives 4,000 and hangs up; a second at 17,000 gives 7,000 and restarts the window
        // instead.
        if (now - lastBackPress < 6000) { // Within 6 seconds
            // Resetting to 0 means a later press starts a new window.
            lastBackPress = 0;
            onCallHangUp();
            finish();
        } else {
            lastBackPress = now;
            Util.showLongToastRes(this, R.string.press_again_to_quit);
        }
        return true; // Consume the event
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The overlay request returning reruns the permission check; the result code is ignored.
        // Other request codes go to super.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (needsPermissions()) {
                requestCallPermissions();
            } else {
                startCall();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
