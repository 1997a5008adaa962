package app.chatview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.chat.ServerUrls;

import live.aha.n.SoloCallingActivity;

/**
 * Opens the calling side of a friend call that the server accepted (CallFriendRequest): the call
 * screen joins the room on the call server of the login reply.
 */
public class MessageSender {

    private final Activity activity;

    public MessageSender(Activity activity) {
        this.activity = activity;
    }

    /**
     * roomId is the room the server named, friendId the callee, callerStatus 1 for the calling
     * side, video for a video call and row the call record's message row.
     */
    public void sendCard(Activity ctx, String roomId, String friendId, int callerStatus,
                         boolean video, Uri row) {
        final Activity a = ctx != null ? ctx : activity;
        final Intent intent = new Intent(a, SoloCallingActivity.class);
        intent.setData(Uri.parse(ServerUrls.strategyUrl));
        intent.putExtra("live.aha.dt", friendId);
        intent.putExtra("live.aha.dt2", callerStatus);
        intent.putExtra("live.aha.dt3", String.valueOf(row));
        intent.putExtra("org.appspot.apprtc.ROOMID", roomId);
        intent.putExtra("org.appspot.apprtc.VIDEO_CALL", video);
        a.startActivity(intent);
    }
}
