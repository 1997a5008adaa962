package callback;

import app.chatview.VideoChatViewHelper;

/**
 * The screen that hosts a call. VideoChatViewHelper reports the call's progress to it, and the
 * call's chat panel reaches the call controls through it.
 */
public interface CallActivity {
    void onCallHangUp();

    void onCallConnecting();

    void onCallConnected();

    VideoChatViewHelper getCallEvents();
}
