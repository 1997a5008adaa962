// Stand-in for AppRTC's CallFragment: only its OnCallEvents, the in-call controls' callbacks that
// the call engine implements.
package org.appspot.apprtc;

import org.webrtc.RendererCommon;

public class CallFragment {

    public interface OnCallEvents {
        void onCallHangUp();

        void onCameraSwitch();

        void onVideoScalingSwitch(RendererCommon.ScalingType scalingType);

        void onCaptureFormatChange(int width, int height, int framerate);

        boolean onToggleMic();
    }
}
