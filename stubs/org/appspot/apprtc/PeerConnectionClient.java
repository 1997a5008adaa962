// Stand-in for AppRTC's PeerConnectionClient (as the app changed it: a 5-argument constructor,
// the 4th taken here as the effects video processor). No native WebRTC here, so the connection
// carries no media: it runs the offer/answer exchange through its signalling states (stable,
// have-local-offer, have-remote-offer), starts and stops the camera capturer, and reports ICE
// connected a moment (the connectivity checks) after both descriptions are set.
package org.appspot.apprtc;

import android.content.Context;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.EffectsArVideoProcessor;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PeerConnectionClient {
    private static final String TAG = "PCRTCClient";

    public static class DataChannelParameters {
        public final boolean ordered;
        public final int maxRetransmitTimeMs;
        public final int maxRetransmits;
        public final String protocol;
        public final boolean negotiated;
        public final int id;

        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits,
                                     String protocol, boolean negotiated, int id) {
            this.ordered = ordered;
            this.maxRetransmitTimeMs = maxRetransmitTimeMs;
            this.maxRetransmits = maxRetransmits;
            this.protocol = protocol;
            this.negotiated = negotiated;
            this.id = id;
        }
    }

    /** The call's settings; the audio-processing switches have no effect without media. */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;
        public final String videoCodec;
        public final String audioCodec;
        public final DataChannelParameters dataChannelParameters;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled, int audioStartBitrate,
                String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean saveInputAudioToFile,
                boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                boolean disableBuiltInNS, boolean disableWebRtcAGCAndHPF, boolean enableRtcEventLog,
                DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.audioCodec = audioCodec;
            this.dataChannelParameters = dataChannelParameters;
        }
    }

    /** Callbacks of the peer connection, on its own thread. */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onConnected();

        void onDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);
    }

    private enum SignalingState { NONE, STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final PeerConnectionParameters params;
    private final EffectsArVideoProcessor videoProcessor;
    private final PeerConnectionEvents events;
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SignalingState state = SignalingState.NONE;
    private boolean factoryCreated;
    private boolean remoteDescriptionSet;
    private boolean iceConnected;
    private boolean isError;
    private boolean audioEnabled = true;
    private Integer maxBitrateKbps;
    private VideoCapturer videoCapturer;
    private boolean videoSourceStopped;

    public PeerConnectionClient(Context appContext, EglBase eglBase, PeerConnectionParameters params,
                                EffectsArVideoProcessor videoProcessor, PeerConnectionEvents events) {
        this.params = params;
        this.videoProcessor = videoProcessor;
        this.events = events;
    }

    /**
     * The options are ignored: this only marks the factory as created, where AppRTC builds a
     * native PeerConnectionFactory from them.
     */
    public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        run(() -> factoryCreated = true);
    }

    /** Starts the capturer of a video call; the sinks get no frames, as no media flows. */
    public void createPeerConnection(VideoSink localRender, VideoSink remoteSink, VideoCapturer capturer,
                                     AppRTCClient.SignalingParameters signalingParameters) {
        run(() -> {
            if (!factoryCreated) {
                reportError("PeerConnectionFactory is not created");
                return;
            }
            state = SignalingState.STABLE;
            if (params.videoCallEnabled && capturer != null) {
                videoCapturer = capturer;
                startCapture();
            }
            Logging.d(TAG, "peer connection created, initiator " + signalingParameters.initiator
                    + (videoProcessor != null ? ", with effects processor" : ""));
        });
    }

    public void createOffer() {
        run(() -> {
            if (state != SignalingState.STABLE) {
                reportError("createOffer called in state " + state);
                return;
            }
            state = SignalingState.HAVE_LOCAL_OFFER;
            // The offer is the fixed-shape text from localSdp, carrying no candidates or real
            // codec negotiation, where AppRTC takes it from the native connection. No
            // onIceCandidate call ever follows here, so the peer receives descriptions only.
            events.onLocalDescription(new SessionDescription(SessionDescription.Type.OFFER, localSdp()));
        });
    }

    public void createAnswer() {
        run(() -> {
            if (state != SignalingState.HAVE_REMOTE_OFFER) {
                reportError("createAnswer called in state " + state);
                return;
            }
            state = SignalingState.STABLE;
            events.onLocalDescription(new SessionDescription(SessionDescription.Type.ANSWER, localSdp()));
            onNegotiated();
        });
    }

    public void setRemoteDescription(SessionDescription sdp) {
        run(() -> {
            if (state == SignalingState.NONE || state == SignalingState.CLOSED) {
                return;
            }
            // Only the v=0 prefix is checked, while the native stack parses the whole description.
            // The offer/answer state rules are kept by hand here instead.
            if (sdp.description == null || !sdp.description.startsWith("v=0")) {
                reportError("Failed to parse remote " + sdp.type.canonicalForm() + " SDP");
            } else if (sdp.type == SessionDescription.Type.OFFER && state == SignalingState.STABLE) {
                state = SignalingState.HAVE_REMOTE_OFFER;
                remoteDescriptionSet = true;
            } else if (sdp.type == SessionDescription.Type.ANSWER && state == SignalingState.HAVE_LOCAL_OFFER) {
                state = SignalingState.STABLE;
                remoteDescriptionSet = true;
                onNegotiated();
            } else {
                reportError("Failed to set remote " + sdp.type.canonicalForm() + " SDP in state " + state);
            }
        });
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        run(() -> {
            if (state != SignalingState.CLOSED) {
                // Candidates are only kept in a list and never applied, where AppRTC queues those
                // that arrive before the remote description and adds them to the native connection
                // later.
                remoteCandidates.add(candidate);
                Logging.d(TAG, "remote candidate " + candidate
                        + (remoteDescriptionSet ? "" : " (before the remote description)"));
            }
        });
    }

    public void removeRemoteIceCandidates(IceCandidate[] candidates) {
        run(() -> remoteCandidates.removeAll(Arrays.asList(candidates)));
    }

    public void setAudioEnabled(boolean enable) {
        // Only changes the direction written into later local descriptions (sendrecv or recvonly),
        // where AppRTC enables or disables the local audio track.
        run(() -> audioEnabled = enable);
    }

    public void setVideoMaxBitrate(Integer maxBitrateKbps) {
        // Only adds a b=AS line to later local descriptions, where AppRTC sets the maximum bitrate
        // on the video sender's encodings.
        run(() -> this.maxBitrateKbps = maxBitrateKbps);
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        run(() -> {
            if (videoCapturer != null) {
                // Changes the camera's own capture format, where AppRTC adapts the video source's
                // output format and leaves the camera as it is.
                videoCapturer.changeCaptureFormat(width, height, framerate);
            }
        });
    }

    /** Stops the camera while the call screen is in the background. */
    public void stopVideoSource() {
        run(() -> {
            if (videoCapturer != null && !videoSourceStopped) {
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                videoSourceStopped = true;
            }
        });
    }

    public void startVideoSource() {
        run(() -> {
            if (videoCapturer != null && videoSourceStopped) {
                startCapture();
                videoSourceStopped = false;
            }
        });
    }

    public void switchCamera() {
        run(() -> {
            if (videoCapturer instanceof CameraVideoCapturer) {
                ((CameraVideoCapturer) videoCapturer).switchCamera();
            }
        });
    }

    public void close() {
        run(() -> {
            if (videoCapturer != null) {
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                videoCapturer.dispose();
                videoCapturer = null;
            }
            state = SignalingState.CLOSED;
            remoteCandidates.clear();
            events.onPeerConnectionClosed();
        });
        executor.shutdown();
    }

    private void run(Runnable step) {
        if (!executor.isShutdown()) {
            executor.execute(step);
        }
    }

    private void startCapture() {
        videoCapturer.startCapture(params.videoWidth > 0 ? params.videoWidth : 1280,
                params.videoHeight > 0 ? params.videoHeight : 720, params.videoFps > 0 ? params.videoFps : 30);
    }

    /**
     * Both descriptions are set: with no media to check, the transport counts as connected once
     * the connectivity checks would have run, after the signalling has told the app of the answer.
     */
    private void onNegotiated() {
        // Connection state is simulated: 200 ms after negotiation, onIceConnected and onConnected
        // fire once unless an error or close came first. onIceDisconnected, onDisconnected and
        // onPeerConnectionStatsReady are never called here, unlike AppRTC, which forwards them
        // from the native connection.
        executor.schedule(() -> {
            if (!iceConnected && !isError && state != SignalingState.CLOSED) {
                iceConnected = true;
                events.onIceConnected();
                events.onConnected();
            }
        }, 200, TimeUnit.MILLISECONDS);
    }

    private void reportError(String description) {
        Logging.d(TAG, "error: " + description);
        if (!isError) {
            isError = true;
            events.onPeerConnectionError(description);
        }
    }

    /** The m-sections this side offers or answers: audio, video for a video call, data channel. */
    private String localSdp() {
        final StringBuilder sdp = new StringBuilder("v=0\r\no=- ")
                .append(System.identityHashCode(this)).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        final String direction = audioEnabled ? "sendrecv" : "recvonly";
        sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=rtpmap:111 ")
                .append(params.audioCodec != null ? params.audioCodec : "opus").append("/48000/2\r\na=")
                .append(direction).append("\r\n");
        if (params.videoCallEnabled) {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=rtpmap:96 ")
                    .append(params.videoCodec != null ? params.videoCodec : "VP8").append("/90000\r\n");
            if (maxBitrateKbps != null) {
                sdp.append("b=AS:").append(maxBitrateKbps).append("\r\n");
            }
        }
        if (params.dataChannelParameters != null) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\n");
        }
        return sdp.toString();
    }
}
