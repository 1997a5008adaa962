package chatui;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.chat.ui.SmileyHelper;
import app.util.NavTransitions;

import com.melrabex.chatroulette.structs.Group;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;

import live.hala.R;

/**
 * A group screen's menu (R.menu.profile_group): the group's notification switch, a home-screen
 * shortcut, report and leave. In the group chat it also holds the smiley panel under the input
 * box.
 */
public class ChatMenuHelper {

    public final SmileyHelper smileyHelper;

    public ChatMenuHelper(Activity activity, View chatView) {
        smileyHelper = new SmileyHelper(activity, (EditText) chatView.findViewById(R.id.et),
                (ViewGroup) chatView.findViewById(R.id.tmp5), true);
    }

    /**
     * Shows the notification item checked as the group's stored setting.
     */
    public static void setupOptionsMenu(Activity activity, Menu menu, Group group, boolean inChat) {
        final MenuItem notify = menu.findItem(R.id.menu_group_notification);
        if (notify != null && group != null) {
            notify.setChecked(IMWrapper.isGroupNotifyOnCached(activity, group.getGroupId()));
        }
    }

    /**
     * Returns true for the items handled here. In the chat, home closes the screen.
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item, Group group, boolean inChat) {
        final int id = item.getItemId();
        if (id == android.R.id.home && inChat) {
            NavTransitions.finishWithTransition(activity);
            return true;
        }
        if (group == null) {
            return false;
        }
        if (id == R.id.menu_group_notification) {
            final boolean on = !item.isChecked();
            IMWrapper.setFlag(activity, on, group.getGroupId());
            item.setChecked(on);
            return true;
        } else if (id == R.id.menu_group_create_shortcut) {
            ChatDataHelper.addGroupShortcut(activity, group);
            return true;
        } else if (id == R.id.menu_group_report) {
            ChatDataHelper.showReportGroupDialog(activity, group);
            return true;
        } else if (id == R.id.menu_group_leave) {
            ChatDataHelper.leaveGroup(activity, group);
            return true;
        }
        return false;
    }
}
