/*
 * Runs on the UI thread after a successful download. It dismisses the waiting dialog, points the
 * VideoView at the downloaded file and starts playback, printing any exception.
 */
package live.hala;

import android.net.Uri;

import com.velbetro.sayhi.ChatDataHelper;

class VideoPlaybackTask implements Runnable {
    final VideoDownloadListener listener;
    VideoPlaybackTask(VideoDownloadListener l){
        this.listener = l;
    }
    @Override
    public void run() {
        try {
            ChatDataHelper.dismissWaitingDialog();
            listener.view.setVideoURI(Uri.fromFile(listener.file));
            listener.view.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
