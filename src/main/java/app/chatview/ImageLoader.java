package app.chatview;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.velbetro.sayhi.ServerStub;

/**
 * The points label of the call screen.
 */
public abstract class ImageLoader {

    /**
     * Shows the account's current points (ServerStub's event index, updated by "pts" events) as
     * e.g. "120P". Called on the UI thread when the "aha.ptschngd" broadcast arrives.
     */
    public static void setCountText(Activity activity, TextView label) {
        label.setText(String.valueOf(ServerStub.getEventIndex()) + "P");
        label.setVisibility(View.VISIBLE);
    }
}
