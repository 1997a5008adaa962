// Stand-in for WebRTC's org.webrtc.CameraVideoCapturer: a camera capturer that can switch cameras.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

    /** Camera open, close and error events (the call code passes none). */
    interface CameraEventsHandler {
    }

    void switchCamera();
}
