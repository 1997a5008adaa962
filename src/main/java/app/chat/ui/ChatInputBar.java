/*
 * Turns a chat screen's input layout into a working input bar: a text field, a send-or-more
 * button, a smiley panel, a voice recorder and a gift animation area. A text watcher and a touch
 * listener on the field are the glue. Typing swaps the button icon and adds smiley spans. Touching
 * the field closes whichever panel is open. The gift animation loader is built on first use and
 * kept for later calls.
 */
package app.chat.ui;

import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.velbetro.sayhi.ChatActivity;
import com.velbetro.sayhi.profile.ReceivedGiftsActivity;

import java.io.File;

import live.hala.R;

import ui.SmileyManager;

import voice.CallRecord;

import app.theme.ThemeHelper;

import app.util.AnimationLoader;

public class ChatInputBar {

    private final ViewGroup rootView;
    /**
     * Tracks which icon the button shows, so the drawable is replaced only when text goes from
     * empty to non-empty or back, not on every keystroke.
     */
    private boolean hasSendIcon = false;
    private final FrameLayout giftContainer;
    private final EditText inputField;

    public final SmileyHelper voicePanel;
    public final CallRecord voiceRecorder;

    /**
     * Created lazily by showGiftAnimation and reused afterwards; null until the first gift is
     * shown.
     */
    private AnimationLoader giftPanel;
    private final ChatActivity chatActivity;
    private ImageButton sendOrVideoButton;

    public ChatInputBar(final ChatActivity activity, View layout, String toId) {
        this.chatActivity = activity;
        rootView = (ViewGroup)layout;
        giftContainer = layout.findViewById(R.id.gift_anim_container);
        inputField = layout.findViewById(R.id.et);
        // Focus is requested before the smiley helper and recorder are built around the same
        // field.
        inputField.requestFocus();
//tmp5 是表情输入
        voicePanel = new SmileyHelper(activity, inputField, layout.findViewById(R.id.tmp5), true);
        // Both listener callbacks capture the activity passed in, not the field, so they work
        // before the constructor finishes.
        voiceRecorder = new CallRecord(activity, new CallRecord.VoiceRecordListener() {
            @Override
            public void onRecordFinished(File wavFile, int durationMs) {
                Toast.makeText(activity, "voice:" + wavFile.getAbsolutePath() + ", dur:" + durationMs, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPermissionsNeeded(String[] permissions) {
                androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, 105);
            }
        });
        // The watcher reads sendOrVideoButton, which is assigned on the next line; no text event
        // can arrive in between on the UI thread.
        attachTextWatcher(inputField);
        sendOrVideoButton = layout.findViewById(R.id.bt_video_or_send);
    }

    private void attachTextWatcher(EditText et) {
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A zero length after an edit means the field was cleared, which restores the plus
                // icon.
                if (s.length() > 0) {
                    if (!hasSendIcon) {
                        hasSendIcon = true;

                        sendOrVideoButton.setImageDrawable(ThemeHelper.getResourceDrawable(chatActivity, R.drawable.img_send));
                        // The tint is reapplied each time because the send drawable is fetched
                        // fresh from the theme helper.
                        sendOrVideoButton.
                                getDrawable().setColorFilter(-8928525, PorterDuff.Mode.SRC_ATOP);
                    }
                    // A count above 1 means several characters arrived at once, such as a paste,
                    // so the whole text is respanned. Single-character edits respan only while the
                    // text is under 10 characters; at 15 characters, typing one more adds no
                    // spans.
                    if (count > 1) {
                        SmileyManager.getInstance(chatActivity).addSpans((Spannable) s);
                    } else if (s.length()< 10) {
                        SmileyManager.getInstance(chatActivity).addSpans((Spannable) s);
                    }
                } else {
                    if (hasSendIcon) {
                        hasSendIcon = false;
                        sendOrVideoButton.setImageDrawable(ThemeHelper.getResourceDrawable(chatActivity, R.drawable.widget_icon_plus));
                    }
                }
            }
        });

        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is acted on. The smiley panel is checked first, so at most one
                // panel closes per touch.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        if (voicePanel.isShowing()) {
                            voicePanel.toggle();
                        } else if(voiceRecorder.isPanelVisible()) {
                            voiceRecorder.toggleRecorder(null);
                        }
                    }
                    break;
                }
                // Returning false lets the EditText still handle the touch itself, placing the
                // cursor and showing the keyboard.
                return false;
            }
        });
    }

    public void showGiftAnimation(String gift, ReceivedGiftsActivity.OnAnimationDoneListener cb) {
        if (giftPanel == null) {
            giftPanel = new AnimationLoader(chatActivity, chatActivity.getPackageName());
            // loadJson runs only once, together with the creation of the loader.
            giftPanel.loadJson();
        }
        ReceivedGiftsActivity.showGiftAnimation(chatActivity, giftContainer, giftPanel, gift, cb, 0x60000000);
    }

}
