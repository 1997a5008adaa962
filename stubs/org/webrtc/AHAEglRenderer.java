// Stand-in for the app's fork of WebRTC's EglRenderer: only its frame listener, which
// AHASurfaceViewRenderer calls with the next rendered frame.
package org.webrtc;

import android.graphics.Bitmap;

public class AHAEglRenderer {

    /** Gets the next frame as a bitmap, or null when the frame has no pixels to copy. */
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }
}
