// Stand-in for the app's fork of WebRTC's Camera1Session: one started capture on one camera (its
// facing and format). No native WebRTC here, so it delivers no frames.
package org.webrtc;

public class AHACamera1Session {
    private final boolean frontCamera;
    final int width;
    final int height;
    final int framerate;

    AHACamera1Session(boolean frontCamera, int width, int height, int framerate) {
        this.frontCamera = frontCamera;
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }
}
