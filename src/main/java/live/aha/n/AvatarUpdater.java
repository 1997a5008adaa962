/*
 * Reloads the call screen's avatar from the activity's current friend on the UI thread, printing
 * and swallowing any failure.
 */
package live.aha.n;

class AvatarUpdater implements Runnable {
    final AvatarListener listener;

    AvatarUpdater(AvatarListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            SoloCallingActivity.getFriend(this.listener.activity).loadImageInto(this.listener.activity, this.listener.avatarView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
