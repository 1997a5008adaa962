/*
 * Forwards an avatar update notice to the call screen: only update code 0 schedules an
 * AvatarUpdater on the UI thread, and the payload is ignored.
 */
package live.aha.n;

import android.widget.ImageView;

import callback.UpdateListener;

class AvatarListener implements UpdateListener {
    final SoloCallingActivity activity;
    final ImageView avatarView;

    AvatarListener(SoloCallingActivity activity, ImageView avatarView) {
        this.activity = activity;
        this.avatarView = avatarView;
    }

    @Override
    public void onUpdate(int w, Object o) {
        if (w == 0) {
            activity.runOnUiThread(new AvatarUpdater(this));
        }
    }
}
