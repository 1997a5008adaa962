/*
 * Receives the download status. On status 0 it runs VideoPlaybackTask on the activity's UI thread
 * to play the file. Any other status is ignored, and the waiting dialog stays open.
 */
package live.hala;

import android.widget.VideoView;

import callback.UpdateListener;

import java.io.File;

class VideoDownloadListener implements UpdateListener {
    final HalaSoloCallingSupportActivity activity;
    final VideoView view;
    final File file;
    VideoDownloadListener(HalaSoloCallingSupportActivity activity,
                          VideoView view, File file) {
        this.activity = activity;
        this.view = view;
        this.file = file;
    }

    @Override
    public void onUpdate(int status, Object arg) {
        if(status == 0) {
            activity.runOnUiThread(new VideoPlaybackTask(this));
        }
    }
}
