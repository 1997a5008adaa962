/*
 * Runs one WebRTC video call inside a host activity: it binds the renderer views, builds the peer
 * connection and the WebSocket signaling client from intent extras, trades offers, answers and ICE
 * candidates, and tears everything down when the call ends. Signaling and peer-connection
 * callbacks can arrive off the UI thread, so view and state changes are posted with runOnUiThread.
 * Local and remote frames pass through two sink proxies, so the two renderers can swap roles
 * without rebuilding the connection. bindViews must run before any layout or overlay method,
 * because those read the renderer and layout fields it fills. endCall closes signaling, the peer
 * connection, the renderers and the audio manager in that order, then writes a call record whose
 * result code comes from the call type and the measured duration.
 */
package app.chatview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import callback.CallActivity;
import callback.UpdateListener;
import app.chat.OptionStore;
import app.request2.EndCallRequest;
import app.theme.ThemeSupport;
import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.Util;

import chat.model.Event;
import chat.model.UserSnapshot;
import chat.model.VideoEffect;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.ServerStub;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import live.aha.n.SoloCallingActivity;
import live.hala.R;

import org.appspot.apprtc.AppRTCAudioManager;
import org.appspot.apprtc.AppRTCClient;
import org.appspot.apprtc.CallFragment;
import org.appspot.apprtc.PeerConnectionClient;
import org.appspot.apprtc.PercentFrameLayout;
import org.appspot.apprtc.WebSocketRTCClient;
import org.json.JSONObject;
import org.webrtc.AHACamera1Capturer;
import org.webrtc.AHACamera1Enumerator;
import org.webrtc.AHAEglRenderer;
import org.webrtc.AHASurfaceViewRenderer;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Acts as the call-fragment, signaling and peer-connection listener at once, so one instance
 * receives every event of one call and keeps that call's state in its fields.
 */
public class VideoChatViewHelper implements
        CallFragment.OnCallEvents, AppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents,
        View.OnClickListener {
    private static final String TAG = "VideoChatViewHlpr";

    /**
     * Only the owner side gives these proxies a renderer target; until then, or when the target is
     * null, incoming frames are dropped.
     */
    private final VideoSinkProxy remoteSinkProxy = new VideoSinkProxy();
    private final VideoSinkProxy localSinkProxy = new VideoSinkProxy();

    /**
     * Public and set to null by endCall, so callers must check for null after teardown.
     */
    public AHASurfaceViewRenderer remoteRenderer;
    public AHASurfaceViewRenderer localRenderer;
    private PercentFrameLayout localLayout;
    private PercentFrameLayout remoteLayout;
    private ViewGroup localFrame;
    private ViewGroup remoteFrame;
    public Toast toast;

    private View contentView;

    /**
     * Made in bindViews and cleared in endCall; most callbacks check it for null first, because
     * signaling events can still arrive after teardown.
     */
    public PeerConnectionClient peerClient = null;
    private WebSocketRTCClient rtcClient;
    private AppRTCClient.SignalingParameters signalingParams;
    private AppRTCAudioManager audioManager = null;

    private PeerConnectionClient.PeerConnectionParameters peerParams;
    /**
     * Goes true in onIceConnected and false on ICE disconnect; taps on the videos are ignored
     * while it is false, and endCall reports RESULT_OK only if it is true.
     */
    private boolean iceConnected;
    /**
     * Set in connectToRoom; each "delay" log measures from this moment.
     */
    public long callStartTime = 0;
    private boolean micEnabled = true;

    private ChatViewWrap callSession;
    private int callType;

    private Activity activity;
    private AppRTCClient.RoomConnectionParameters roomParams;
    /**
     * The last device reported by the audio manager; toggleAudioDevice flips relative to it but
     * does not change it itself.
     */
    private AppRTCAudioManager.AudioDevice audioDevice = AppRTCAudioManager.AudioDevice.SPEAKER_PHONE;
    /**
     * Set only by handleError, so only the first error shows a dialog; it also makes
     * onCallConnected return early and endCall report RESULT_CANCELED.
     */
    private boolean failed;
    /**
     * endCall(true) clears it, so errors after teardown hang up at once instead of opening a
     * dialog over a finishing activity.
     */
    public boolean dialogEnabled = true;
    /**
     * Set once the call is connected; the local preview drag handler stays off until then.
     */
    private boolean connected = false;
    private boolean remoteHungUp = false;
    private boolean channelClosed = false;
    private boolean remoteFullscreen = false;
    private boolean localRendered = false;
    public RendererCommon.ScalingType scalingType;
    private boolean mirrorLocal = true;

    /**
     * True while the local camera feed is drawn on the remote renderer and the remote feed on the
     * local one; it picks which frame gets which overlay and which renderer gets mirroring.
     */
    private boolean localSwapped = false;

    private Intent intent;
    private EglBase eglBase;

    /**
     * These stay -1 until an ACTION_DOWN records a touch, so a move with no recorded down starts
     * no drag.
     */
    private float touchDownX = -1;
    private float touchDownY = -1;
    private float dragOffsetX = -1;
    private float dragOffsetY = -1;
    private boolean dragging = false;

    // Consumes every touch.
    private final View.OnTouchListener blockTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /**
     * Percent position and height of the small local preview inside its PercentFrameLayout. They
     * are static, so a dragged position lasts across helper instances in the same process, and the
     * constructor resets localHeight.
     */
    private static int localPosX = 73, localPosY = 5, localHeight = 25;

    private final AHACamera1Capturer.AHACamera1SessionCreateListener sessionCreateListener;

    private PowerManager.WakeLock wakeLock = null;


    public VideoChatViewHelper(Activity activity, Intent launchIntent, ChatViewWrap session,
                               EglBase base, AHACamera1Capturer.AHACamera1SessionCreateListener createListener) {
        this.activity = activity;
        callSession = session;
        callType = session.mode;
        iceConnected = false;
        signalingParams = null;
        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        intent = launchIntent;
        eglBase = base;
        final int[] screenSize = Util.getDisplayMetricsSize(activity);
        // Picks a height percent that gives the 25%-wide preview a 3:4 shape on this screen. For a
        // 1080x1920 screen: 25*1080/1920 = 14.0625, times 4/3 = 18.75, cast to 18; the box is then
        // 270 px wide and about 360 px tall.
        localHeight = (int) ((float) 25 * screenSize[0] / screenSize[1] * 4 / 3);
        sessionCreateListener = createListener;
        LogUtil.logInfo(TAG, "local height:" + localHeight);
    }

    /**
     * Draws the effect backgrounds with id 4 on the two video frames. With overlay set, the effect
     * comes from effectsByType and goes on "mine"; with remote set, it comes from the saved effect
     * list and goes on "his". A flag that finds no effect clears that frame's background. With
     * forStatistics set, a listener is passed that reapplies once on update; the re-posted call
     * passes false, so it registers no further listeners.
     */
    private void applyOverlays(boolean forStatistics, boolean remote, boolean overlay) {
        try {
            final UpdateListener listener;
            if (forStatistics) {
                listener = (int cmd, Object data) -> {
                    try {
                        postOverlayUpdate(remote, overlay, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                };
            } else {
                listener = null;
            }

            VideoEffect local = null;
            if (overlay) {
                if (effectsByType != null && effectsByType.containsKey(4)) {
                    local = (VideoEffect) effectsByType.get(4);
                }
            }
            VideoEffect other = null;
            if (remote) {
                final List<VideoEffect> effects = VideoEffect.parseList(activity, OptionStore.getEffects(activity));
                if (effects != null && effects.size() > 0) {
                    for (final VideoEffect e : effects) {
                        if (e.getId() == 4) {
                            other = e;
                            break;
                        }
                    }
                }
            }

            View mine = null;
            View his = null;
            PercentFrameLayout myLayout = null;
            PercentFrameLayout hisLayout = null;

            // Which frame counts as "mine" depends on the swap state, so each overlay follows the
            // feed it belongs to after the views swap.
            if (localSwapped) {
                mine = localFrame;
                his = remoteFrame;
                myLayout = localLayout;
                hisLayout = remoteLayout;
            } else {
                mine = remoteFrame;
                his = localFrame;
                myLayout = remoteLayout;
                hisLayout = localLayout;
            }

            if (local != null) {
                // The third argument is true when that layout is the 25%-wide preview, so the
                // effect can size itself for the small box.
                local.showBackground(activity, mine, myLayout.widthPercent == 25, listener);
                mine.setVisibility(View.VISIBLE);
            } else if (overlay) {
                mine.setBackgroundDrawable(null);
            }
            if (other != null) {
                other.showBackground(activity, his, hisLayout.widthPercent == 25, listener);
                his.setVisibility(View.VISIBLE);
            } else if (remote) {
                his.setBackgroundDrawable(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The arguments are reordered when passed to applyOverlays, which takes forStatistics first.
     * Only the owner side draws overlays, and the work runs on the UI thread because it touches
     * views.
     */
    private void postOverlayUpdate(boolean remote, boolean overlay, boolean forStatistics) {
        if (!callSession.isOwner) {
            return;
        }
        activity.runOnUiThread(() -> {
            applyOverlays(forStatistics, remote, overlay);
        });
    }

    /**
     * Method fired when connected to the remote peer and audio becomes active
     */
    private void onCallConnected() {
        // Measures from connectToRoom's start time; it is only logged.
        final long delta = System.currentTimeMillis() - callStartTime;
        try {
            LogUtil.logInfo(TAG, "zCall connected: delay=" + delta + "ms");
            // A call that has been torn down or has failed may still get a late ICE-connected
            // event; returning here keeps it from touching released views.
            if (peerClient == null || failed) {
                LogUtil.logDebug(TAG, "Call is connected in closed or error state");
                return;
            }
            NavTransitions.hideLoading(activity, contentView);

// Update video view.
            updateLayout(true);
            // Tells the peer over signaling that the call is matched, with the room id, this
            // user's id, the saved effects, the app version code and the page count. This is sent
            // only when the session has a room.
            if (callSession.getRoom() != null) {
                final JSONObject data = new JSONObject();
                data.put("e", "aha");
                data.put("k", "matched");
                data.put("d", callSession.getRoomId());
                data.put("h", OptionStore.getCurrentId(activity));
                data.put("gt", OptionStore.getEffects(activity));
                data.put("type", 0);
                data.put("vn", Util.getVersionCode(activity));
                data.put("zc", ServerStub.getPageCount());

                rtcClient.sendEvent(Event.fromJson(data));
            }
            // Start of the billed duration; endCall turns the time since this moment into seconds.
            callSession.lastSeen = System.currentTimeMillis();

            connected = true;
            // The non-owner side moves audio to the earpiece. That side also gets proximity events
            // from connectToRoom, which switch the screen off near the ear.
            if (!callSession.isOwner)
                audioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
            ((CallActivity) activity).onCallConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a modal error dialog whose OK button hangs up. If the activity is finishing or
     * destroyed when OK is pressed, the handler returns before hangUp runs.
     */
    private void showError(String s) {
        if (!dialogEnabled) {
            LogUtil.logError(TAG, "Critical error: " + s);
            hangUp();
            return;
        }
        new AlertDialog.Builder(activity).setTitle(activity.getText(R.string.channel_error_title)).setMessage(s)
                .setCancelable(false).setPositiveButton(R.string.ok, (dialog, which) -> {
            try {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                dialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                hangUp();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).create().show();
    }

    /**
     * Status messages are not shown.
     */
    private void logStatus(String msg) {
    }

    /**
     * Audio-manager callbacks can come off the UI thread, so the device change is posted to it
     * before the speaker icon is updated.
     */
    private void onAudioDevicesChanged(
            final AppRTCAudioManager.AudioDevice audioDevice, final Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
        LogUtil.logWarning(TAG,
                "onAudioManagerDevicesChanged: " + availableAudioDevices + ", "
                        + "selected: " + audioDevice);
        activity.runOnUiThread(() -> setAudioDevice(audioDevice));
    }

    /**
     * AppRTCClient.SignalingEvents interface implementation.
     */
    @Override
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
        try {
            startPeerConnection(params);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the signaling parameters that later offer and answer sending relies on. Only the
     * owner side wires renderers and opens a camera, so the other side passes a null capturer and
     * sends no local video. The initiator makes an offer. The answerer first applies any offer the
     * room already holds, then makes its answer, then adds any ICE candidates queued in the room.
     * The remote description must be set before createAnswer.
     */
    private void startPeerConnection(AppRTCClient.SignalingParameters params) {
        final long delta = System.currentTimeMillis() - callStartTime;
        signalingParams = params;
        logStatus("Creating peer connection, delay=" + delta + "ms");
        VideoCapturer videoCapturer = null;
        if (callSession.isOwner) {
            localSinkProxy.setTarget(localRenderer);
            remoteSinkProxy.setTarget(remoteRenderer);
            localRenderer.setMirror(mirrorLocal);
            remoteRenderer.setMirror(false);
            videoCapturer = createCapturer();
        }
        // A new connection always starts unswapped, matching the sink targets set just above.
        localSwapped = false;
        peerClient.createPeerConnection(
                localSinkProxy, remoteSinkProxy, videoCapturer, signalingParams);

        if (signalingParams.initiator) {
            logStatus("Creating OFFER...");
            // Create offer. Offer SDP will be sent to answering client in
            // PeerConnectionEvents.onLocalDescription event.
            peerClient.createOffer();
        } else {
            if (params.offerSdp != null) {
                peerClient.setRemoteDescription(params.offerSdp);
                logStatus("Creating ANSWER...");
                // Create answer. Answer SDP will be sent to offering client in
                // PeerConnectionEvents.onLocalDescription event.
                peerClient.createAnswer();
            }
            if (params.iceCandidates != null) {
                // Add remote ICE candidates from room.
                for (IceCandidate iceCandidate : params.iceCandidates) {
                    peerClient.addRemoteIceCandidate(iceCandidate);
                }
            }
        }
    }

    /**
     * Calling it again on a bound helper first ends the current call without finishing the
     * activity, then rebinds and starts a fresh connection. The intent must carry a data URI,
     * because roomUri.toString() is called on it. Extras not present fall back to the defaults
     * given here, such as a data channel that is on and ordered and a zero width, height, fps and
     * bitrate.
     */
    public void bindViews(View layout, ThemeSupport.ThemeMarker marker) {
        if (localRenderer != null) {
            endCall(false);
            LogUtil.logInfo(TAG, "remade begin");
        }

        contentView = layout;
        localRenderer = layout.findViewById(R.id.local_video_view);
        remoteRenderer = layout.findViewById(R.id.remote_video_view);
        localLayout = layout.findViewById(R.id.local_video_layout);
        remoteLayout = layout.findViewById(R.id.remote_video_layout);

        localFrame = layout.findViewById(R.id.iv_frame_local);
        remoteFrame = layout.findViewById(R.id.iv_frame_remote);

        localRenderer.setOnClickListener(this);
        remoteRenderer.setOnClickListener(this);

        // When the first local frame arrives, the owner's overlays are drawn. In
        // SoloCallingActivity, the large avatar is also hidden, the bottom bar toggled and the
        // black placeholder background cleared.
        localRenderer.init(eglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                try {
                    postOverlayUpdate(true, false, true);
                    if (activity instanceof SoloCallingActivity) {
                        activity.runOnUiThread(() -> {
                            try {
                                localRendered = true;
                                activity.findViewById(R.id.iv_avatar_large).setVisibility(View.INVISIBLE);
                                toggleBottomBar();
                                if (null != localRenderer) {
                                    localRenderer.setBackgroundColor(Color.TRANSPARENT);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
            }
        });
        // When the first remote frame arrives, the effect overlay is drawn and the renderer's
        // background cleared on its own thread.
        remoteRenderer.init(eglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                postOverlayUpdate(false, true, true);
                if (null != remoteRenderer) {
                    remoteRenderer.post(() -> {
                        remoteRenderer.setBackgroundColor(Color.TRANSPARENT);
                    });
                }
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
            }
        });
        // Puts the small local surface above the full-screen remote surface; without this the
        // preview can be hidden behind it.
        localRenderer.setZOrderMediaOverlay(true);

        final int[] screenSize = Util.getDisplayMetricsSize(activity);
        // Lets the user drag the local preview once the call is connected. ACTION_DOWN returns
        // false so the view still gets a click when no drag follows. A drag starts only after a
        // move of more than 35 px on either axis. Once dragging, move and up events are consumed,
        // so a drag does not also swap the videos.
        localRenderer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!connected) {
                    return false;
                }
                final int action = event.getAction();
                float curX = event.getRawX();
                float curY = event.getRawY();
                if (action == MotionEvent.ACTION_DOWN) {
                    touchDownX = event.getRawX();
                    touchDownY = event.getRawY();
                    // Raw minus view-relative coordinates gives the view's on-screen top-left at
                    // touch-down, so later moves can place the preview by its corner, not by the
                    // finger.
                    dragOffsetX = touchDownX - event.getX();
                    dragOffsetY = touchDownY - event.getY();
                    dragging = false;
                    return false;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    if (touchDownX > 0 && touchDownY > 0) {
                        float dx = touchDownX - curX;
                        float dy = touchDownY - curY;
                        if (!dragging) {
                            if (Math.abs(dx) > 35 || Math.abs(dy) > 35) {
                                dragging = true;
                            }
                        }
                        if (dragging) {
                            // New left edge in pixels, as a percent of screen width, clamped to
                            // 0..75 so the 25%-wide box stays on screen. Example on a 1080 px
                            // screen: a left edge at 788 px dragged 100 px right gives
                            // 888*100/1080 = 82, clamped to 75.
                            localPosX = (int)((dragOffsetX - dx) * 100 / screenSize[0]);
                            if (localPosX >= 75) {
                                localPosX = 75;
                            } else if (localPosX <= 0) {
                                localPosX = 0;
                            }
                            localPosY = (int)((dragOffsetY - dy) * 100 / screenSize[1]);
                            if (localPosY >= 75) {
                                localPosY = 75;
                            } else if (localPosY <= 0) {
                                localPosY = 0;
                            }

                            // Re-applies the small-preview layout with the new position on each
                            // move.
                            setRemoteFullscreen(false);
                            return true;
                        }
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    if (dragging) {
                        return true;
                    }
                }

                return false;
            }
        });

        // Lays out the views right away so they show the default positions before any media
        // arrives.
        updateLayout(false);

        final Intent intent = this.intent;
        final Uri roomUri = intent.getData();

        final String roomId = intent.getStringExtra("org.appspot.apprtc.ROOMID");

        PeerConnectionClient.DataChannelParameters dataChannelParameters = null;
        if (intent.getBooleanExtra("org.appspot.apprtc.DATA_CHANNEL_ENABLED", true)) {
            dataChannelParameters = new PeerConnectionClient.DataChannelParameters(intent.getBooleanExtra("org.appspot.apprtc.ORDERED", true),
                    intent.getIntExtra("org.appspot.apprtc.MAX_RETRANSMITS_MS", -1),
                    intent.getIntExtra("org.appspot.apprtc.MAX_RETRANSMITS", -1),
                    intent.hasExtra("org.appspot.apprtc.PROTOCOL") ? intent.getStringExtra("org.appspot.apprtc.PROTOCOL") : "",
                    intent.getBooleanExtra("org.appspot.apprtc.NEGOTIATED", false), intent.getIntExtra("org.appspot.apprtc.ID", -1));
        }
        peerParams = new PeerConnectionClient.PeerConnectionParameters(
                intent.getBooleanExtra("org.appspot.apprtc.VIDEO_CALL", true), false, false,
                intent.getIntExtra("org.appspot.apprtc.VIDEO_WIDTH", 0), intent.getIntExtra("org.appspot.apprtc.VIDEO_HEIGHT", 0),
                intent.getIntExtra("org.appspot.apprtc.VIDEO_FPS", 0), intent.getIntExtra("org.appspot.apprtc.VIDEO_BITRATE", 0),
                intent.getStringExtra("org.appspot.apprtc.VIDEOCODEC"), intent.getBooleanExtra("org.appspot.apprtc.HWCODEC", true),
                intent.getBooleanExtra("org.appspot.apprtc.FLEXFEC", false),
                intent.getIntExtra("org.appspot.apprtc.AUDIO_BITRATE", 0), intent.getStringExtra("org.appspot.apprtc.AUDIOCODEC"),
                intent.getBooleanExtra("org.appspot.apprtc.NOAUDIOPROCESSING", false),
                intent.getBooleanExtra("org.appspot.apprtc.AECDUMP", false),
                intent.getBooleanExtra("org.appspot.apprtc.SAVE_INPUT_AUDIO_TO_FILE", false),
                intent.getBooleanExtra("org.appspot.apprtc.OPENSLES", false),
                intent.getBooleanExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AEC", false),
                intent.getBooleanExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AGC", false),
                intent.getBooleanExtra("org.appspot.apprtc.DISABLE_BUILT_IN_NS", false),
                intent.getBooleanExtra("org.appspot.apprtc.DISABLE_WEBRTC_GAIN_CONTROL", false),
                intent.getBooleanExtra("org.appspot.apprtc.ENABLE_RTCEVENTLOG", false), dataChannelParameters);

        // Create peer connection client.
        peerClient = new PeerConnectionClient(activity.getApplicationContext(), eglBase, peerParams, null, this);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        peerClient.createPeerConnectionFactory(options);

        // Create AppRTC client.
        rtcClient = new WebSocketRTCClient(this);

        roomParams = new AppRTCClient.RoomConnectionParameters(roomUri.toString(),
                roomId, false);

// Start room connection.
        connectToRoom();
        LogUtil.logInfo(TAG, "webrtc initeddd!");
        // Hands the signaling client to the session so it can send its own events on the same
        // socket.
        callSession.setSocket(roomId, rtcClient);

        // Draws the saved effect with id 4 on the local frame at once. Its listener reapplies it
        // on the UI thread when the effect reports update 0, and the reapply passes no listener,
        // so it does not repeat.
        final JSONObject gt = OptionStore.getEffects(activity);
        final List<VideoEffect> effects = VideoEffect.parseList(activity, gt);
        if (effects != null) {
            for (final VideoEffect e : effects) {
                if (e.getId() == 4) {
                    e.showBackground(activity, localFrame, false, new UpdateListener() {
                        private void applyEffect(VideoEffect e) {
                            try {
                                e.showBackground(activity, localFrame, false, null);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onUpdate(int what, final Object obj) {
                            if (what == 0) {
                                activity.runOnUiThread(() -> {
                                    applyEffect(e);
                                });
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * AppRTCClient.SignalingEvents interface implementation.
     */
    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        // Only the answering side replies with an answer; the initiator just applies the answer it
        // gets. The activity is told the call is connecting on the UI thread in both cases.
        final long delta = System.currentTimeMillis() - callStartTime;
        try {
            if (peerClient == null) {
                LogUtil.logError(TAG, "Received remote SDP for non-initilized peer connection.");
                return;
            }
            logStatus("Received remote " + sdp.type + ", delay=" + delta + "ms");
            peerClient.setRemoteDescription(sdp);
            if (!signalingParams.initiator) {
                logStatus("Creating ANSWER...");
                peerClient.createAnswer();
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((CallActivity) activity).onCallConnecting();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {

        // Candidates that come before bindViews, or after endCall, are logged and dropped.
        try {
            if (peerClient == null) {
                LogUtil.logError(TAG, "Received ICE candidate for a non-initialized peer connection.");
                return;
            }
            peerClient.addRemoteIceCandidate(candidate);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        if (peerClient == null) {
            LogUtil.logError(TAG, "Received ICE candidate removals for a non-initialized peer connection.");
            return;
        }
        peerClient.removeRemoteIceCandidates(candidates);
    }

    @Override
    public void onChannelClose() {
        // The remote side closed the channel; the call ends on the UI thread, where views are
        // touched.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logStatus("Remote end hung up; dropping PeerConnection");
                channelClosed = true;
                hangUp();
            }
        });
    }

    @Override
    public void onChannelError(final String description) {
        handleError(description);
    }

    /**
     * Tries every front-facing camera first, then any other one. A device whose createCapturer
     * returns null is skipped, and null is returned when no camera gives a capturer.
     */
    protected VideoCapturer findCamera(final CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

// First, try to find front facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (final String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                final VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

// Front facing camera not found, try something else
        Logging.d(TAG, "Looking for other cameras.");
        for (final String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                final VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * If the capturer has the custom camera type, the constructor's session listener is attached,
     * so the host hears when the camera session is created.
     */
    protected VideoCapturer createCapturer() {
        VideoCapturer videoCapturer;
        videoCapturer = findCamera(new AHACamera1Enumerator(false));
        if (videoCapturer instanceof AHACamera1Capturer) {
            ((AHACamera1Capturer) videoCapturer).setCameraSessionCallback(sessionCreateListener);
        }
        return videoCapturer;
    }

    /**
     * Returns the call length in seconds. Pass true to finish the activity, or false to reset for
     * a new bindViews. The remote id is read before the room is cleared at the end, because the
     * call record needs it.
     */
    public int endCall(boolean stopActivity ) {
        // Chat panels, any open dialog and the effect frames are hidden on the UI thread,
        // separately from the teardown below.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.findViewById(R.id.bt_zan).setVisibility(View.GONE);
                    if (callSession.chatView != null) {
                        if (callSession.isBottomPanelVisible()) {
                            callSession.toggleBottomPanel();
                        }
                        if (callSession.isChatVisible()) {
                            callSession.toggleChatView();
                        }
                    }

                    if (null != callSession.dialog) {
                        if (callSession.dialog.isShowing()) {
                            try {
                                callSession.dialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                        callSession.dialog = null;
                    }
                    if (localFrame != null) {
                        localFrame.setVisibility(View.INVISIBLE);
                    }
                    if (remoteFrame != null) {
                        remoteFrame.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        final String remoteId = callSession.room == null ? null : callSession.room.getBuddyId();
        final int durationSec;
        // Worked example of the duration: if lastSeen was set 61,500 ms ago, this gives 61 + 1 =
        // 62 seconds. Any call that has a room and never connected gives 0.
        if (callSession.getRoomId() == null || callSession.getRoom() == null) {
            durationSec = 0;
        } else {
            if (callSession.lastSeen > 0) {
                durationSec = (int) ((System.currentTimeMillis() - callSession.lastSeen) / 1000) + 1;
            } else {
                durationSec = 0;
            }
            // Reports the end to the server; the last flag is true when the call never reached
            // onCallConnected.
            EndCallRequest.endCall(activity, callSession.getRoomId(), callSession.getRoom().getBuddyId(), !connected);
        }
        if (stopActivity) {
            dialogEnabled = false;
        }

        // Signaling is closed before the peer connection, so no remote events reach a closed
        // client; each reference is nulled so later callbacks see the call as gone.
        if (rtcClient != null) {
            rtcClient.disconnectFromRoom();
            rtcClient = null;
        }
        if (peerClient != null) {
            peerClient.close();
            peerClient = null;
        }
        if (localRenderer != null) {
            localRenderer.setBlackScreenColor(Color.TRANSPARENT);
            // With a null listener the renderer is released at once, with no last-frame capture.
            releaseRendererAfterFrame(localRenderer, null);
            localRenderer = null;
        }
        if (remoteRenderer != null) {
            remoteRenderer.setBlackScreenColor(Color.TRANSPARENT);
            releaseRendererAfterFrame(remoteRenderer, null);
            remoteRenderer = null;
        }
        if (audioManager != null) {
            try {
                audioManager.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            audioManager = null;
        }
        if (stopActivity) {
            // RESULT_OK only for a call whose ICE connected and that never failed.
            if (iceConnected && !failed) {
                activity.setResult(Activity.RESULT_OK);
            } else {
                activity.setResult(Activity.RESULT_CANCELED);
            }
            try {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                    wakeLock = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.finish();
        } else {
            // Clears the per-call parameters so the next bindViews builds them fresh from the
            // intent.
            iceConnected = false;
            signalingParams = null;
            roomParams = null;
            peerParams = null;
        }

        // The result code depends on callType and on whether any duration was counted. For
        // callType 1, a counted duration gives 2; otherwise it gives 7 after markRemoteHungUp and
        // 8 without it. For callType 3 it gives 4 or 6, and every other type gives 2.
        int callResultType;
        if (callType == 1) {
            if (durationSec > 0) {
                callResultType = 2;
            } else {
                if (remoteHungUp) {
                    callResultType = 7;
                } else {
                    callResultType = 8;
                }
            }
        } else if (callType == 3) {
            if (durationSec > 0) {
                callResultType = 4;
            } else {
                callResultType = 6;
            }
        } else {
            callResultType = 2;
        }
        // The call is written to the local content provider only when a remote user was known.
        if (remoteId != null) {
            ChatDataHelper.resolveMessageUri(activity.getContentResolver(), remoteId, callSession.isOwner, callResultType, callSession.roomUri, durationSec);
            ChatDataHelper.insertBuddy(activity.getContentResolver(),
                    new UserSnapshot(callSession.room, callResultType, durationSec, callSession.isOwner));
        }
        callSession.room = null;
        return durationSec;
    }

    /**
     * Does nothing when the session has no room id. Otherwise it finishes the activity through
     * endCall(true), then clears the session's room and socket.
     */
    public void hangUp() {
        if (callSession.getRoomId() == null) {
            return;
        }

        endCall(true);
        callSession.setRoom(null);
        callSession.setSocket(null, null);
    }

    /**
     * 在通话过程中切换特效
     */
    public void updateOverlays(boolean show, List<VideoEffect> effects) {
        if (effects == null || effects.size() == 0) {
            updateOverlay(show, null);
        } else {
            for (final VideoEffect e : effects) {
                updateOverlay(show, e);
            }
        }
    }

    /**
     * 在通话过程中切换特效
     */
    public void updateOverlay(boolean show, VideoEffect e) {
        if (show) {
            if (e != null && e.getId() != 3) {
                if (effectsByType == null) {
                    effectsByType = new HashMap<>();
                }
                effectsByType.put(e.getId(), e);
            }
        } else {
            if (e != null) {
                sendEvent(e.toInfo(activity));
            }
            OptionStore.saveEffect(activity, e);
        }
        if (e != null && e.getId() != 1) {
            if (e.getId() == 4) {
                if (show) {
                    postOverlayUpdate(false, true, true);
                } else {
                    postOverlayUpdate(true, false, true);
                }
            } else if (e.getId() == 3) {
                if (show) {
                    e.playAnim(activity);
                }
            }
        }
    }

    /**
     * Asks for speaker or earpiece, the opposite of the last reported device, and returns that
     * choice. The field itself changes only when the manager reports the new device back. With no
     * audio manager, the current device is returned unchanged.
     */
    public AppRTCAudioManager.AudioDevice toggleAudioDevice() {
        AppRTCAudioManager.AudioDevice device;
        if (audioManager != null) {
            device = AppRTCAudioManager.AudioDevice.SPEAKER_PHONE.equals(audioDevice) ? AppRTCAudioManager.AudioDevice.EARPIECE : AppRTCAudioManager.AudioDevice.SPEAKER_PHONE;
            audioManager.setDefaultAudioDevice(device);
        } else {
            device = audioDevice;
        }
        return device;
    }

    /**
     * Raw map from effect id to VideoEffect. It is made lazily in updateOverlay and read in
     * applyOverlays, where it may still be null.
     */
    private HashMap effectsByType;

    private void setAudioDevice(AppRTCAudioManager.AudioDevice device) {
        audioDevice = device;
        callSession.updateSpeakerIcon(device);
    }

    /**
     * Runs on a background executor when a local SDP came before the signaling parameters. It
     * waits 450 ms, then sends only if both the client and the parameters exist by then; otherwise
     * the SDP is not sent.
     */
    private void sendLocalDescription(SessionDescription desc) {
        try {
            Thread.sleep(450);
            if (rtcClient != null && signalingParams != null) {
                if (signalingParams.initiator) {
                    rtcClient.sendOfferSdp(desc);
                } else {
                    rtcClient.sendAnswerSdp(desc);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CallFragment.OnCallEvents interface implementation.
     */
    @Override
    public void onCallHangUp() {
        hangUp();
    }


    @Override
    public void onCameraSwitch() {
        if (peerClient != null) {
            peerClient.switchCamera();
        }
    }

    @Override
    public void onVideoScalingSwitch(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
        updateLayout(false);
    }

    @Override
    public boolean onToggleMic() {
        // With no peer connection the flag is left alone, and the current state is returned.
        if (peerClient != null) {
            micEnabled = !micEnabled;
            peerClient.setAudioEnabled(micEnabled);
        }
        return micEnabled;
    }

    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {
        if (peerClient != null) {
            peerClient.changeCaptureFormat(width, height, framerate);
        }
    }

    @Override
    public void onWebSocketMessage(String event, JSONObject data) {
        callSession.onSocketEvent(event, data);
    }

    public void sendEvent(Event ev) {
        if (rtcClient != null) {
            rtcClient.sendEvent(ev);
        }
    }

    public void markRemoteHungUp() {
        remoteHungUp = true;
    }

    /**
     * @return true if bottom bar does show now
     */
    protected boolean toggleBottomBar() {
        final View bar = activity.findViewById(R.id.layout_bottom);
        if (bar.getVisibility() != View.VISIBLE) {
            bar.setVisibility(View.VISIBLE);
            return true;
        } else {
            bar.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Mirrors whichever renderer is showing the local camera now, so the setting follows the feed
     * after a swap.
     */
    public void setMirror(boolean enabled) {
        mirrorLocal = enabled;
        if (localSwapped) {
            if (remoteRenderer != null) {
                remoteRenderer.setMirror(enabled);
            }
        } else {
            if (localRenderer != null) {
                localRenderer.setMirror(enabled);
            }
        }
    }

    /**
     * The remote video always fills the screen here. With false, the local preview goes back to
     * its small box at localPosX/localPosY and its overlay frame is redrawn. With true, the local
     * view also fills the screen and its frame is sized to the screen in pixels. It returns early
     * until bindViews has set the views.
     */
    public void setRemoteFullscreen(boolean yes) {
        if (remoteLayout == null) {
            return;
        }
        if (localFrame == null) {
            return;
        }
        remoteLayout.setPosition(0, 0, 100, 100);
        if (remoteRenderer != null) {
            remoteRenderer.setScalingType(scalingType);
        }
        final ViewGroup.LayoutParams lp = localFrame.getLayoutParams();
        if (!yes) {
            localLayout.setPosition(localPosX, localPosY, 25, localHeight);
            if (localRenderer != null) {
                localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            }
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

            postOverlayUpdate(true, false, false);
        } else {
            localLayout.setPosition(0, 0, 100, 100);
            if (localRenderer != null) {
                localRenderer.setScalingType(scalingType);
            }
            int[] ws = Util.getDisplayMetricsSize(activity);
            lp.width = ws[0];
            lp.height = ws[1];
        }
        remoteFullscreen = yes;

        localFrame.setLayoutParams(lp);
        localFrame.requestLayout();
        if (localRenderer != null) {
            localRenderer.requestLayout();
        }
        if (remoteRenderer != null) {
            remoteRenderer.requestLayout();
        }
    }

    /**
     * Points each sink proxy at the other renderer, so the feeds change places without
     * renegotiating. Nothing changes unless both renderers exist. The mirroring set here is then
     * replaced by updateMirror in onClick.
     */
    private void swapVideoViews(boolean yes) {
        if (localRenderer != null && remoteRenderer != null) {
            localSinkProxy.setTarget(yes ? remoteRenderer : localRenderer);
            remoteSinkProxy.setTarget(yes ? localRenderer : remoteRenderer);
            if (localRenderer != null) {
                localRenderer.setMirror(!yes);
            }
            if (remoteRenderer != null) {
                remoteRenderer.setMirror(yes);
            }
            localSwapped = yes;
        }
    }

    /**
     * Restores the default layout: remote full screen, local as the 25% preview. It has no null
     * checks, so it may only run while the views are bound.
     */
    private void updateLayout(boolean local) {
        remoteLayout.setPosition(0, 0, 100, 100);
        remoteRenderer.setScalingType(scalingType);
        localLayout.setPosition(localPosX, localPosY, 25, localHeight);
        localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        localRenderer.requestLayout();
        remoteRenderer.requestLayout();
    }

    /**
     * Only the renderer showing the local camera is mirrored, using the user's setting; the one
     * showing the remote feed never is.
     */
    private void updateMirror() {
        if (localSwapped) {
            if (localRenderer != null) {
                localRenderer.setMirror(false);
            }
            if (remoteRenderer != null) {
                remoteRenderer.setMirror(mirrorLocal);
            }
        } else {
            if (localRenderer != null) {
                localRenderer.setMirror(mirrorLocal);
            }
            if (remoteRenderer != null) {
                remoteRenderer.setMirror(false);
            }
        }
    }

    /**
     * The flag is checked and set on the UI thread, so when several errors race, only the first
     * one opens a dialog.
     */
    private void handleError(final String s) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!failed) {
                    failed = true;
                    showError(s);
                }
            }
        });
    }

    /**
     * Tapping the remote video does nothing until ICE connects. An open emoji panel or chat is
     * closed first, with the keyboard hidden and the bar toggled. Otherwise the bottom bar is
     * toggled, and the chat view is shown or hidden along with it. Tapping the local video swaps
     * the two feeds, but only for the owner after ICE connects. In remote-fullscreen mode the
     * owner's tap just toggles the bar, and only once a local frame has rendered.
     */
    @Override
    public void onClick(View view) {
        final int vId = view.getId();
        if (vId == R.id.remote_video_view) {
            if (!iceConnected) {
                return;
            }
            if (callSession.emojiPanel != null) {
                if (callSession.emojiPanel.isShowing()) {
                    callSession.emojiPanel.toggle();
                    Util.hideKeyboard(activity, callSession.inputEdit);
                    callSession.toggleChatView();
                    toggleBottomBar();
                    return;
                } else {
                    if (callSession.isChatVisible()) {
                        callSession.toggleChatView();
                        toggleBottomBar();
                        Util.hideKeyboard(activity, callSession.inputEdit);
                        return;
                    }
                }
            }
            if (toggleBottomBar()) {
                if (callSession.chatView != null && !callSession.isChatVisible()) {
                    callSession.toggleChatView();
                    if (callSession.isBottomPanelVisible()) {
                        callSession.toggleBottomPanel();
                    }
                }

            } else {
                if (callSession.chatView != null && callSession.isChatVisible()) {
                    callSession.toggleChatView();
                }
            }

        } else if (vId == R.id.local_video_view) {
            if (callSession.isOwner && remoteFullscreen) {
                if (localRendered) {
                    toggleBottomBar();
                }
                return;
            }
            if (!iceConnected) {
                return;
            }
            if (!callSession.isOwner) {
                return;
            }

            swapVideoViews(!localSwapped);
            updateMirror();
            postOverlayUpdate(true, true, true);
        }
    }

    /**
     * Only the non-owner side, which gets proximity events, holds a lock. Any held lock is
     * released before a new one is taken, so a single lock is held. Screen-on uses a bright lock
     * that wakes the device, and a near sensor uses the proximity screen-off lock.
     */
    private void updateWakeLock(boolean screenOn) {
        if (callSession != null && !callSession.isOwner) {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            int field;
            if (screenOn) {
                field = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
            } else {
                // This value forces the screen to turn off when the proximity sensor is covered.
                field = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
            }
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = powerManager.newWakeLock(field, "tag");
            wakeLock.acquire();
        }
    }

    /**
     * Connect to the AppRTC-only room currently specified in intent extras.
     */
    private void connectToRoom() {
        if (rtcClient == null) {
            LogUtil.logError(TAG, "AppRTC client is not allocated for a call.");
            return;
        }
        callStartTime = System.currentTimeMillis();

        logStatus(activity.getString(R.string.connecting_to, roomParams.roomUrl));
        rtcClient.connectToRoom(roomParams);

// Create and audio manager that will take care of audio routing,
// audio modes, audio device enumeration etc.
        audioManager = AppRTCAudioManager.create(activity.getApplicationContext());
        LogUtil.logWarning(TAG, "Starting the audio manager...");
        audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            // This method will be called each time the number of available audio
            // devices has changed.
            @Override
            public void onAudioDeviceChanged(
                    AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                onAudioDevicesChanged(audioDevice, availableAudioDevices);
            }
        }, callSession.isOwner ? null : new AppRTCAudioManager.ProximitySensorEvents() {
            @Override
            public void onProximitySensorState(boolean isProximityNear) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            updateWakeLock(!isProximityNear);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onLocalDescription(final SessionDescription desc) {
        final long delta = System.currentTimeMillis() - callStartTime;
        if (rtcClient != null) {
            if (signalingParams != null) {
                logStatus("Sending " + desc.type + ", delay=" + delta + "ms");
                if (signalingParams.initiator) {
                    rtcClient.sendOfferSdp(desc);
                } else {
                    rtcClient.sendAnswerSdp(desc);
                }
            } else {
                ServerStub.executor.execute(() -> sendLocalDescription(desc));
            }
        }
        try {
            if (peerParams.videoMaxBitrate > 0) {
                LogUtil.logWarning(TAG, "Set video maximum bitrate: " + peerParams.videoMaxBitrate);
                peerClient.setVideoMaxBitrate(peerParams.videoMaxBitrate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {

        if (rtcClient != null) {
            rtcClient.sendLocalIceCandidate(candidate);
        }
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {

        if (rtcClient != null) {
            rtcClient.sendLocalIceCandidateRemovals(candidates);
        }
    }

    @Override
    public void onPeerConnectionClosed() {
    }

    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
    }

    @Override
    public void onPeerConnectionError(final String description) {
        handleError(description);
    }

    /**
     * Forwards frames to a target that can be changed at any time. Both methods are synchronized,
     * so a retarget from the UI thread never interleaves with a frame being delivered on the video
     * thread.
     */
    private static class VideoSinkProxy implements VideoSink {
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (target == null) {
                LogUtil.logWarning(TAG, "Dropping frame in proxy because target is null.");
                return;
            }
            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }

    @Override
    public void onIceConnected() {
        final long delta = System.currentTimeMillis() - callStartTime;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logStatus("ICE connected, delay=" + delta + "ms");
                iceConnected = true;
                onCallConnected();
            }
        });
    }

    @Override
    public void onIceDisconnected() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logStatus("ICE disconnected");
                iceConnected = false;
            }
        });
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Releases the renderer; with a listener, first hands it the next rendered frame.
     */
    private static void releaseRendererAfterFrame(final AHASurfaceViewRenderer renderer, final UpdateListener listener) {
        if (listener == null) {
            renderer.release();
        } else {
            renderer.addFrameListener(new AHAEglRenderer.FrameListener() {
                @Override
                public void onFrame(final Bitmap bitmap) {
                    renderer.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null) {
                                listener.onUpdate(0, bitmap);
                            }
                            renderer.release();
                        }
                    });
                }
            }, 1f);
        }

    }

}
