package chatui;

import android.app.Activity;
import android.view.View;
import android.widget.PopupMenu;

import com.melrabex.chatroulette.structs.Group;

import live.hala.R;

/**
 * The group actions (R.menu.profile_group) as a pop-up under a tapped view.
 */
public class ChatActions {

    public static void onGroupAction(final Activity activity, View anchor, final Group group,
                                     final boolean inChat) {
        final PopupMenu popup = new PopupMenu(activity, anchor);
        popup.inflate(R.menu.profile_group);
        ChatMenuHelper.setupOptionsMenu(activity, popup.getMenu(), group, inChat);
        popup.setOnMenuItemClickListener(item -> ChatMenuHelper.handleMenuItem(activity, item, group, inChat));
        popup.show();
    }
}
