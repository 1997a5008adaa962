package common.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.widget.Button;

/**
 * A key of the screen-password keypad. onTap gives the key press its feedback: a keyboard tap
 * vibration and a short shrink and release of the key.
 */
public class MagicButton extends Button {

    public MagicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onTap() {
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        animate().cancel();
        setScaleX(0.9f);
        setScaleY(0.9f);
        animate().scaleX(1f).scaleY(1f).setDuration(120).start();
    }
}
