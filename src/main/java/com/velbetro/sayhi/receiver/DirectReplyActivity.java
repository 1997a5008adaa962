/*
 * Activity variant of the notification reply path: it reads the same "live.aha.dt" and
 * "live.aha.dt2" extras as BootReceiver, validates them, and sends the reply through IMWrapper.
 * When the send callback arrives, it posts work to the UI thread. That work toasts any failure,
 * marks pending messages as seen, cancels the notification and finishes the activity.
 * extractReplyText is public and static, so BootReceiver uses the same remote-input key. The
 * activity stays open until that callback finishes it, unless validation or the first-launch case
 * ends it early.
 */
package com.velbetro.sayhi.receiver;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.RemoteInput;

import app.chat.NotificationHelper;
import app.chat.OptionStore;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.TaskCallback;

import chat.model.Buddy;

import live.hala.R;

import app.util.LogUtil;
import app.util.Util;

/**
 * Handles inline reply from notification
 */
public class DirectReplyActivity extends AppCompatActivity {

    /**
     * Unlike the receiver, failures are reported with toasts rather than a new notification, and
     * the activity finishes after the result arrives.
     */
    private void sendReply(final String senderId,
                           final CharSequence replyText, final Buddy buddy,
                           final long timestamp) {
        IMWrapper cm = IMWrapper.getInstance();
        cm.sendTo(senderId, replyText.toString(), false, null,
                new TaskCallback.TaskCallbackStub() {
                    @Override
                    public void onTaskResult(final int resultCode, final String result) {
                        // The toasts and finish() are posted to the UI thread, because they run
                        // after a callback whose calling thread this code does not control.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Same result mapping as in BootReceiver: 0 shows nothing,
                                    // 19235 gets the network text, and any other nonzero code gets
                                    // send-failed.
                                    if (resultCode != 0) {
                                        if (resultCode == 19235) {
                                            Util.showLongToastRes(DirectReplyActivity.this,
                                                    R.string.error_network_not_available);
                                        } else {
                                            Util.showLongToastRes(DirectReplyActivity.this,
                                                    R.string.msg_status_send_failed);
                                        }
                                    }
                                    ChatDataHelper.markPendingAsSeen(getContentResolver(),
                                            buddy.hashCode());


                                    final DirectReplyActivity activity = DirectReplyActivity.this;
                                    NotificationHelper.cancelNotificationByKey(activity, senderId);
                                    activity.finish();


                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                        // The notification is also cancelled directly on the callback's thread, so
                        // it clears even before the posted runnable runs; the runnable then
                        // cancels it again.
                        NotificationHelper.cancelNotificationByKey(DirectReplyActivity.this, senderId);

                    }
                }
        );
    }

    /**
     * Returns the text stored under "ktReply" in the remote-input results. It returns "" when the
     * intent has no such results, and it can return null if the bundle lacks that key.
     */
    public static CharSequence extractReplyText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence("ktReply");
        }

        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String tagKey = intent.getStringExtra("live.aha.dt");
        CharSequence replyText;
        if (intent.hasExtra("live.aha.dt2")) {
            replyText = intent.getStringExtra("live.aha.dt2");
        } else {
            replyText = DirectReplyActivity.extractReplyText(intent);
        }

        // The key must contain at least one underscore; otherwise the activity closes without
        // sending.
        if (tagKey == null || tagKey.indexOf("_") == -1) {
            finish();
            return;
        }

        // A reply that is null, empty or only whitespace closes the activity. This is stricter
        // than BootReceiver, which rejects only empty text.
        if (replyText == null || replyText.toString().trim().length() == 0) {
            finish();
            return;
        }

        // Same parsing as in BootReceiver, e.g. "abc_12_345" gives friend "abc", id 12 and
        // timestamp 345.
        String[] parts = tagKey.split("_");
        String friendId = parts[0];
        int theId = Integer.valueOf(parts[1]);
        long ts = Long.valueOf(parts[2]);
        Buddy buddy = new Buddy(friendId, "", theId);

        if (ServerStub.isConnected()) {
            sendReply(friendId, replyText, buddy, ts);
        } else {
            // While disconnected on first launch, the reply is dropped, the notification is
            // cleared and the activity closes.
            if (OptionStore.isFirstLaunch(this)) {
                // Only clear the notification, nothing is sent
                NotificationHelper.cancelNotificationByKey(this, friendId);
                finish();
                return;
            }
            sendReply(friendId, replyText, buddy, ts);
        }

        // Runs right after the send has started; it only logs whether IMWrapper's service
        // reference is null at that moment.
        LogUtil.logInfoWithClass(getClass(), "service null? " + (IMWrapper.getInstance().service == null));
    }
}
