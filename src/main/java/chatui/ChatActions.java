/*
 * Shows the group menu as a pop-up anchored to a tapped view, with GroupMenuHelper setting up its
 * items for the group and handling the chosen one.
 */
package chatui;

import android.app.Activity;
import android.view.View;
import android.widget.PopupMenu;

import app.chat.ui.GroupMenuHelper;

import com.melrabex.chatroulette.structs.Group;

import live.hala.R;

/**
 * The group menu (R.menu.profile_group, GroupMenuHelper) as a pop-up under a tapped view.
 */
public class ChatActions {

    public static void onGroupAction(final Activity activity, View anchor, final Group group,
                                     final boolean inChat) {
        final PopupMenu popup = new PopupMenu(activity, anchor);
        popup.inflate(R.menu.profile_group);
        // Must follow inflate, since the pop-up's menu has no items before it.
        GroupMenuHelper.applyMenu(activity, popup.getMenu(), group, inChat);
        popup.setOnMenuItemClickListener(item -> GroupMenuHelper.handleMenuItem(activity, item, group, inChat));
        popup.show();
    }
}
