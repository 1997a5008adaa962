/*
 * Static helpers that make a view's parent visible, either at once or after a delay posted on the
 * view itself.
 */
package app.chat.ui;

import android.view.View;
import android.view.ViewGroup;

import live.hala.HalaActivity;

public abstract class VisibilityHelper {

    /**
     * Shows the parent of the view at once, or after the delay if it is not visible yet.
     */
    public static void showParentAfterDelay(View view, int delayed) {
        final View parent = (View)view.getParent();
        if (delayed == 0) {
            parent.setVisibility(View.VISIBLE);
        } else {
            // When the parent is already visible, nothing is posted.
            if (parent.getVisibility()==View.VISIBLE) return;
            // The parent's visibility is checked again when the delayed task runs.
            view.postDelayed(()-> setVisibleSafely(parent), delayed);
        }
    }

    private static void setVisibleSafely(View view) {
        try {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the non-dynamic case does anything: it shows the group's parent at once. Dynamic groups
     * are left unchanged.
     */
    public static void updateGroupVisibility(HalaActivity activity, final ViewGroup group, boolean dynamic) {
        if (!dynamic) {
            showParentAfterDelay(group, 0);
        }
    }
}
