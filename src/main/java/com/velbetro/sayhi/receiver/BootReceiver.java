/*
 * Handles three broadcasts: boot completion, which is only logged; replacement of this app's
 * package, which loads ads through the application object and requests a Firebase token when no
 * registration id is stored; and the custom "live.aha.nmsg" action, which carries a reply typed
 * into a message notification. For a reply, the "live.aha.dt" extra is split into a friend id, an
 * integer id and a timestamp, and the text comes from "live.aha.dt2" or the notification's remote
 * input. sendAndNotify sends it through IMWrapper, and its callback clears the notification, posts
 * a failure notification if needed and marks pending messages as seen.
 */
package com.velbetro.sayhi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.chat.NotificationHelper;
import app.chat.OptionStore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.TaskCallback;

import chat.model.Buddy;

import live.hala.R;
import live.hala.Tracking;

import app.util.GcmRegistry;
import app.util.LogUtil;

public class BootReceiver extends BroadcastReceiver {
    /**
     * Send message via ChatManager, then cancel the notification, show an
     * error notification on failure and mark pending as seen.
     */
    private void sendAndNotify(final Context context, final String senderId,
                               final CharSequence replyText, final Buddy buddy,
                               final long timestamp) {
        IMWrapper cm = IMWrapper.getInstance();
        cm.sendTo(senderId, replyText.toString(), false, null,
                new TaskCallback.TaskCallbackStub() {
                    @Override
                    public void onTaskResult(final int code, final String result) {
                        try {
                            // The original notification is cancelled first, so a failure
                            // notification shown next takes its place rather than sitting beside
                            // it.
                            NotificationHelper.cancelNotificationByKey(context, senderId);
                            // A code of 0 counts as success and shows nothing; 19235 gets the
                            // network-unavailable text, and any other nonzero code gets the
                            // generic send-failed text.
                            if (code != 0) {
                                if (code == 19235) {
                                    NotificationHelper.showMessageNotification(
                                            context, buddy, context.getString(R.string.error_network_not_available), 0L);
                                } else {
                                    NotificationHelper.showMessageNotification(
                                            context, buddy, context.getString(R.string.msg_status_send_failed), 0L);
                                }
                            }
                            // Mark as seen regardless of success/failure
                            ChatDataHelper.markPendingAsSeen(
                                    context.getContentResolver(), buddy.hashCode());
                        } catch (Exception e) {
                            // Any exception from the helpers is printed and swallowed so it does
                            // not escape the send callback.
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * Only a successful task with a non-empty token reaches ServerStub.updateRegId; a failed task
     * or an empty token is dropped, with no retry here.
     */
    private static void handleTokenTask(Context context, Task<String> task) {
        if (task.isSuccessful()) {
            String token = task.getResult();
            if (!TextUtils.isEmpty(token)) {
                ServerStub.updateRegId(context, token);
            }
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // A null action throws here; the outer catch logs it and the broadcast is otherwise
            // ignored.
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                LogUtil.logInfo("BootReceiver", "boot complete!!!!!!!");
            } else if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                LogUtil.logInfo("BootReceiver", "my package replaced called!");
                ((Tracking) (context.getApplicationContext()))
                        .loadAds(context, null);
                final String regId = GcmRegistry.getRegistrationId(context);
                // A new token is requested only when no registration id is stored; an existing one
                // is left as is.
                if (regId == null || regId.isEmpty()) {
                    if (GcmRegistry.isPlayServicesAvailable(context)) {
                        try {
                            // An IllegalStateException from getting the Firebase instance or token
                            // is printed here, so the rest of this branch still completes
                            // normally.
                            FirebaseMessaging.getInstance().getToken()
                                    .addOnCompleteListener((task) -> handleTokenTask(context, task));
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }

                    } else {
                        LogUtil.logInfo("BootReceiver", "No valid Google Play Services APK found.");
                    }
                }
            } else if (TextUtils.equals(action, "live.aha.nmsg")) {
                // Expected format is "friendId_id_timestamp", e.g. "abc_12_345" gives friend
                // "abc", id 12 and timestamp 345.
                final String uid = intent.getStringExtra("live.aha.dt");
                final CharSequence replyText;
                if (intent.hasExtra("live.aha.dt2")) {
                    replyText = intent.getStringExtra("live.aha.dt2");
                } else {
                    replyText = DirectReplyActivity.extractReplyText(intent);
                }

                // A missing id or empty reply ends the broadcast silently, with the notification
                // left in place.
                if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(replyText)) return;

                // Fewer than three parts, or non-numeric second or third parts, throw here and are
                // caught by the outer handler, so nothing is sent.
                String[] parts = uid.split("_");
                String friendId = parts[0];
                int theId = Integer.valueOf(parts[1]);
                long ts = Long.valueOf(parts[2]);
                Buddy buddy = new Buddy(friendId, "", theId);

                // The reply is sent whether or not the server is connected; the only exception is
                // the first-launch case below.
                if (ServerStub.isConnected()) {
                    sendAndNotify(context, friendId, replyText, buddy, ts);
                } else {
                    // While disconnected on first launch, the reply is dropped and only its
                    // notification is removed.
                    if (OptionStore.isFirstLaunch(context)) {
                        // Only clear the notification, nothing is sent
                        NotificationHelper.cancelNotificationByKey(context, friendId);
                        return;
                    }
                    sendAndNotify(context, friendId, replyText, buddy, ts);
                }
            }

        } catch (Exception e) {
            LogUtil.logError("BootReceiver", "ERROR in boot receiver!!!");
            e.printStackTrace();
        }
    }
}
