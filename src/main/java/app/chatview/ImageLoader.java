package app.chatview;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.velbetro.sayhi.ServerStub;

/**
 * The points balance on the call screen.
 */
public class ImageLoader {

    /**
     * Shows the current points (the index that "pts" events and the daily bonus update) in view
     * and makes it visible. Safe to call from any thread.
     */
    public static void setCountText(final Activity activity, final TextView view) {
        if (view == null) {
            return;
        }
        final int points = ServerStub.getEventIndex();
        activity.runOnUiThread(() -> {
            view.setText(String.valueOf(points));
            view.setVisibility(View.VISIBLE);
        });
    }
}
