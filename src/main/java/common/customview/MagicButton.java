package common.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Keypad key. onTap gives the press a short haptic tick and a shrink-and-return bounce.
 */
public class MagicButton extends AppCompatButton {

    public MagicButton(Context context) {
        super(context);
    }

    public MagicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MagicButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onTap() {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        animate().cancel();
        setScaleX(0.85f);
        setScaleY(0.85f);
        animate().scaleX(1f).scaleY(1f).setDuration(120).start();
    }
}
