// Stand-in for the app's fork of WebRTC's Camera1Enumerator: lists the device's cameras through
// android.hardware.Camera and makes AHACamera1Capturer capturers (without frames: no native WebRTC).
package org.webrtc;

import android.hardware.Camera;

public class AHACamera1Enumerator implements CameraEnumerator {
    private final boolean captureToTexture;

    public AHACamera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        final String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            final Camera.CameraInfo info = getInfo(i);
            names[i] = "Camera " + i + ", Facing "
                    + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                    + ", Orientation " + info.orientation;
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return getInfo(getCameraIndex(deviceName)).facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new AHACamera1Capturer(deviceName, this, captureToTexture);
    }

    /** The index at the start of a name made by getDeviceNames ("Camera 1, Facing front, ..."). */
    static int getCameraIndex(String deviceName) {
        final String head = deviceName.split(",")[0];
        return Integer.parseInt(head.substring(head.indexOf(' ') + 1).trim());
    }

    private static Camera.CameraInfo getInfo(int index) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info;
    }
}
