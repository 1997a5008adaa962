// Stand-in for AppRTC's AppRTCAudioManager (as the app changed it: start also takes proximity
// events): picks the call's audio device (speakerphone, earpiece or wired headset) with the
// system AudioManager and reports the choice; no media of its own.
package org.appspot.apprtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Set;

public class AppRTCAudioManager {

    /**
     * There is no BLUETOOTH value, unlike AppRTC's enum, so a Bluetooth headset is never listed or
     * selected.
     */
    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, NONE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    public interface ProximitySensorEvents {
        void onProximitySensorState(boolean isProximityNear);
    }

    private final Context context;
    private final AudioManager audioManager;
    private AudioManagerEvents events;
    private ProximitySensorEvents proximityEvents;
    private AudioDevice defaultDevice = AudioDevice.SPEAKER_PHONE;
    private AudioDevice selectedDevice = AudioDevice.NONE;
    private final Set<AudioDevice> devices = new HashSet<>();
    private boolean running;
    private int savedMode;
    private boolean savedSpeakerOn;

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            updateAudioDevices(intent.getIntExtra("state", 0) == 1);
        }
    };

    private final SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (proximityEvents != null) {
                proximityEvents.onProximitySensorState(event.values[0] < event.sensor.getMaximumRange());
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    private AppRTCAudioManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** proximity may be null: then the proximity sensor is not watched. */
    public void start(AudioManagerEvents audioManagerEvents, ProximitySensorEvents proximity) {
        if (running) {
            return;
        }
        running = true;
        events = audioManagerEvents;
        proximityEvents = proximity;
        savedMode = audioManager.getMode();
        savedSpeakerOn = audioManager.isSpeakerphoneOn();
        // Unlike AppRTC, start requests no audio focus and does not save or clear the microphone
        // mute state, so stop has neither to restore.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (proximity != null) {
            final SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            final Sensor sensor = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (sensor != null) {
                sm.registerListener(proximityListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        updateAudioDevices(audioManager.isWiredHeadsetOn());
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        context.unregisterReceiver(headsetReceiver);
        final SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sm != null) {
            sm.unregisterListener(proximityListener);
        }
        audioManager.setSpeakerphoneOn(savedSpeakerOn);
        audioManager.setMode(savedMode);
        events = null;
        proximityEvents = null;
        selectedDevice = AudioDevice.NONE;
        devices.clear();
    }

    /** The device to use when no headset is plugged in; an earpiece the phone lacks means speaker. */
    public void setDefaultAudioDevice(AudioDevice device) {
        defaultDevice = device == AudioDevice.EARPIECE && !hasEarpiece() ? AudioDevice.SPEAKER_PHONE : device;
        if (running) {
            updateAudioDevices(audioManager.isWiredHeadsetOn());
        }
    }

    private boolean hasEarpiece() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    private void updateAudioDevices(boolean headsetPlugged) {
        if (!running) {
            return;
        }
        final Set<AudioDevice> now = new HashSet<>();
        now.add(AudioDevice.SPEAKER_PHONE);
        if (headsetPlugged) {
            now.add(AudioDevice.WIRED_HEADSET);
        } else if (hasEarpiece()) {
            now.add(AudioDevice.EARPIECE);
        }
        final AudioDevice device = headsetPlugged ? AudioDevice.WIRED_HEADSET : defaultDevice;
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        if (device == selectedDevice && now.equals(devices)) {
            return;
        }
        selectedDevice = device;
        devices.clear();
        devices.addAll(now);
        if (events != null) {
            events.onAudioDeviceChanged(selectedDevice, new HashSet<>(devices));
        }
    }
}
