package app.chat.ui;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import app.util.NavTransitions;
import app.util.Util;

import com.melrabex.chatroulette.structs.Group;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;

import live.hala.R;

/**
 * The options menu of a group (R.menu.profile_group), shown on the group's profile and in its
 * chat. Members get notifications, a shortcut and leave; everyone but the owner can report.
 */
public abstract class GroupMenuHelper {

    /**
     * Shows the items that fit the user's place in the group. A null menu or group changes nothing.
     * In the chat, which only members reach, the user counts as a member: its group, refreshed by
     * id on a join, comes without members.
     */
    public static void applyMenu(Activity activity, Menu menu, Group group, boolean inChat) {
        if (menu == null || group == null) {
            return;
        }
        final String me = IMWrapper.getUserKey();
        final boolean member = inChat || group.getMembers().contains(me);
        final MenuItem notify = menu.findItem(R.id.menu_group_notification);
        notify.setVisible(member);
        notify.setChecked(IMWrapper.isGroupNotifyOnCached(activity, group.getGroupId()));
        menu.findItem(R.id.menu_group_create_shortcut).setVisible(member);
        menu.findItem(R.id.menu_group_leave).setVisible(member);
        menu.findItem(R.id.menu_group_report).setVisible(!group.isOwner(me));
    }

    /**
     * @return true when the item was one of the group menu's, or home
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item, Group group, boolean inChat) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            // A chat opened from its shortcut is the root of its task: home goes to the main screen.
            if (inChat && activity.isTaskRoot()) {
                ChatDataHelper.returnToMain(activity);
            } else {
                NavTransitions.finishWithTransition(activity);
            }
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
            ChatDataHelper.insertGroupShortcut(activity, group);
            Util.showShortToastRes(activity, R.string.shortcut_created);
            return true;
        } else if (id == R.id.menu_group_report) {
            ChatDataHelper.showReportGroupDialog(activity, group);
            return true;
        } else if (id == R.id.menu_group_leave) {
            // On success the screen closes with result 1, which also closes the chat below it.
            ChatDataHelper.leaveGroup(activity, group);
            return true;
        }
        return false;
    }
}
