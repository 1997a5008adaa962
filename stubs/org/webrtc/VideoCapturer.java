// Stand-in for WebRTC's org.webrtc.VideoCapturer: a video source the peer connection starts and
// stops.
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void changeCaptureFormat(int width, int height, int framerate);

    void dispose();
}
