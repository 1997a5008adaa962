// Stand-in for the app's fork of WebRTC's Camera1Capturer: starts and stops capture sessions on
// the chosen camera and reports each new session to its listener. No native WebRTC here, so the
// sessions deliver no frames.
package org.webrtc;

import android.util.Log;

public class AHACamera1Capturer implements CameraVideoCapturer {
    private static final String TAG = "AHACamera1Capturer";

    /** Told of every camera session that starts (first start, format change, camera switch). */
    public interface AHACamera1SessionCreateListener {
        void onCamera1SessionCreate(AHACamera1Session session);
    }

    private final AHACamera1Enumerator enumerator;
    private final boolean captureToTexture;
    private String deviceName;
    private AHACamera1SessionCreateListener sessionListener;
    private AHACamera1Session session;
    private boolean disposed;

    AHACamera1Capturer(String deviceName, AHACamera1Enumerator enumerator, boolean captureToTexture) {
        this.deviceName = deviceName;
        this.enumerator = enumerator;
        this.captureToTexture = captureToTexture;
    }

    public void setCameraSessionCallback(AHACamera1SessionCreateListener listener) {
        sessionListener = listener;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (disposed) {
            throw new IllegalStateException("capturer disposed");
        }
        session = new AHACamera1Session(enumerator.isFrontFacing(deviceName), width, height, framerate);
        Log.d(TAG, "session on " + deviceName + " " + width + "x" + height + "@" + framerate
                + (captureToTexture ? " (texture)" : " (bytes)"));
        if (sessionListener != null) {
            sessionListener.onCamera1SessionCreate(session);
        }
    }

    @Override
    public synchronized void stopCapture() {
        session = null;
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        if (session != null) {
            startCapture(width, height, framerate);
        }
    }

    /** Moves to the next camera of the enumerator; a running capture restarts on it. */
    @Override
    public synchronized void switchCamera() {
        final String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            Log.w(TAG, "no other camera to switch to");
            return;
        }
        int index = 0;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(deviceName)) {
                index = i;
            }
        }
        deviceName = names[(index + 1) % names.length];
        if (session != null) {
            startCapture(session.width, session.height, session.framerate);
        }
    }

    @Override
    public synchronized void dispose() {
        stopCapture();
        disposed = true;
    }
}
