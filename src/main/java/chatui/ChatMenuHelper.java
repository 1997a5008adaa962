package chatui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.chat.ui.SmileyHelper;

import live.hala.R;

/**
 * The group chat's input helpers: the smiley panel that opens under the input box (R.id.tmp5)
 * and types into it (R.id.et). The group menu itself is app.chat.ui.GroupMenuHelper.
 */
public class ChatMenuHelper {

    public final SmileyHelper smileyHelper;

    public ChatMenuHelper(Activity activity, View chatView) {
        smileyHelper = new SmileyHelper(activity, (EditText) chatView.findViewById(R.id.et),
                (ViewGroup) chatView.findViewById(R.id.tmp5), true);
    }
}
