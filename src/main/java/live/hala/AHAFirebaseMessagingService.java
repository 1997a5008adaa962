/*
 * Receives Firebase Cloud Messaging data messages and turns each one into a stored chat message
 * and sender record, then raises a notification, an app badge update and an in-app broadcast.
 * onMessageReceived reads the event code from key "e" and resolves the sending Buddy. It takes the
 * Buddy from the payload or the content provider, or builds one from flat keys. It then branches
 * by event: "aha" goes to EventHandlerBase or the application's signIn, "np" downloads a picture
 * on a background thread, "esm" stores a system message, and any other event stores plain text.
 * Successful inserts reach deliverMessage, which can defer the notification through a Timer kept
 * in the static timers map so that cancelPending can stop it.
 */
package live.hala;

import android.content.ContentResolver;
import android.content.Intent;

import app.chat.EventHandlerBase;
import app.chat.MessageParser;
import app.chat.NotificationHelper;
import app.chat.OptionStore;
import app.chat.ServerUrls;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.IMWrapper;

import app.request.BinaryDownloader;
import app.request.BaseRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import chat.model.Buddy;
import chat.model.Event;

import app.util.LogUtil;

import org.json.JSONObject;

import badge.BadgeUpdater;

public class AHAFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Counts how often a live session id was found and cleared. After 10 the clearing stops for
     * the rest of the process, but "np" events are still dropped while a session id is set.
     */
    private static int retryCount;
    /**
     * Pending notification timers keyed by an int. deliverMessage always stores under 999, so a
     * newer delayed message replaces the entry and only the latest timer is reachable from
     * cancelPending.
     */
    private static final HashMap timers = new HashMap();

    /**
     * Static entry used by the Timer task and the picture thread; it forwards its arguments
     * unchanged to deliverMessage.
     */
    static void runDelayed(AHAFirebaseMessagingService service, Buddy buddy, String text, int delayMs, long time) {
        service.deliverMessage(buddy, text, delayMs, time);
    }

    /**
     * delayMs is a delay in ms. With 0 the notification is shown at once; otherwise a one-shot Timer
     * calls back here with delayMs = 0 after the delay. The badge update and broadcast run on every
     * call, so a delayed message passes through them twice.
     */
    private void deliverMessage(Buddy buddy, String text, int delayMs, long time) {

        // Both OptionStore checks must pass for any notification. The badge update and broadcast
        // further down run whatever these checks return.
        if (OptionStore.isExitClearLoc(this) && OptionStore.isNotifyOn(this, buddy.getBuddyId())) {
            if (delayMs == 0) {
                NotificationHelper.showMessageNotification(
                        this, buddy, text, time);
            } else {
                // A Timer runs its task on its own background thread, so the second, zero-delay
                // pass through deliverMessage happens off the caller's thread.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        runDelayed(AHAFirebaseMessagingService.this, buddy, text, 0, time);
                    }
                }, delayMs);
                timers.put(999, timer);
            }

        }

        try {
            BadgeUpdater badge = BadgeUpdater.getInstance(getApplicationContext());
            if (badge != null) {
                int unread = ChatDataHelper.getUnreadCount(getContentResolver());
                // Caps the badge at 99; for example, 150 unread shows 99. Any failure reading the
                // count or setting the badge is swallowed so the broadcast below still goes out.
                badge.setCount(unread > 99 ? 99 : unread);
            }
        } catch (Exception ignore) {
        }

        Intent intent = new Intent("live.aha.nmsg");
        intent.putExtra("live.aha.dt2", buddy.getBuddyId());
        // Limiting the broadcast to the app's own package keeps other apps from receiving it. The
        // extra carries the sender's buddy id.
        intent.setPackage("live.hala");
        sendBroadcast(intent);
    }

    public static void cancelPending(boolean hasTag) {
        // true selects key 989 and false selects 999, the key deliverMessage uses. A key with no
        // entry does nothing.
        int key = hasTag ? 989 : 999;
        try {
            // The timer is removed before it is cancelled, so a later call with the same key finds
            // nothing.
            if (timers.containsKey(key)) {
                ((Timer) timers.remove(key)).cancel();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        final Map data = remoteMessage.getData();
        LogUtil.logInfo("AHAFirebaseMsgService", "receive fcm!!:" + data.toString());

        // An empty payload or one without "e" is ignored before any state changes.
        if (data.isEmpty()) {
            return;
        }

        final String event = (String) data.get("e");
        if (event == null) {
            return;
        }
        // A non-null session id is treated as a connection still running. Up to 10 times it is
        // cleared and IMWrapper is told the buddies changed. While it is set, "np" events stop
        // here and other events carry on.
        if (BaseRequest.sessionId != null) {
            LogUtil.logInfo("AHAFirebaseMsgService", "still running: sid:" + BaseRequest.sessionId);
            if (retryCount < 10) {
                ++retryCount;
                BaseRequest.setSessionId(null);
                if (IMWrapper.instance != null) {
                    IMWrapper.getInstance().onBuddyUpdated(this, null);
                }
            }
            if (event.equals("np")) {
                return;
            }
        }
        // Without a stored current id the message cannot be tied to an account, so it is dropped.
        final String myHino = OptionStore.getCurrentId(this);
        if (myHino == null || myHino.length() == 0) {
            LogUtil.logInfo("AHAFirebaseMsgService", "hino null! return!");
            return;
        }
        if (!NotificationHelper.isInitialized()) {
            NotificationHelper.initSettings(this);
        }
        final String st = (String) data.get("d");
        // Sender id comes from "f" when that key exists, otherwise from "h"; either can be null.
        final String temp = (String) data.get(!data.containsKey("f") ? "h" : "f");
        final String hino = temp == null ? null : temp;
        final long msgTime;
        if (data.containsKey("ts")) {
            // A non-numeric "ts" makes Long.valueOf throw, which is not caught here. An absent
            // "ts" falls back to the receive time.
            long tempT = Long.valueOf((String) data.get("ts"));
            msgTime = tempT;
        } else {
            msgTime = System.currentTimeMillis();
        }
        final Event fcm = Event.fromBundle(data);
        final ContentResolver cr = this.getContentResolver();
        Buddy buddy;
        // A "u" payload carries a full JSON user that replaces the cache entry and the stored row.
        // A parse failure leaves buddy null, so the block below can build one from flat keys.
        if (data.containsKey("u")) {// user info. usually the first time with different channel
            try {
                buddy = Buddy.fromJson(new JSONObject(fcm.getJson().getString("u")));
                ServerStub.userCache.put(buddy.getBuddyId(), buddy);
                ChatDataHelper.refreshBuddy(cr, buddy);
            } catch (Exception e) {
                e.printStackTrace();
                buddy = null;
            }
        } else {// now try to get buddy object
            // The stored buddy is rewritten only when the image or name setter reports a change,
            // which avoids a write on every message.
            buddy = ChatDataHelper.retrieveBuddy(getContentResolver(), hino);
            if (buddy != null) {
                boolean picChanged = false;
                boolean nameChanged = false;
                if (data.containsKey("img")) {
                    picChanged = buddy.setImageName((String) data.get("img"));
                }
                if (data.containsKey("n")) {
                    nameChanged = buddy.setName((String) data.get("n"));
                }
                if (picChanged || nameChanged) {
                    ChatDataHelper.refreshBuddy(cr, buddy);
                }
            }
        }
        // Builds a minimal Buddy when none was found. Gender defaults to 0, the name defaults to
        // empty, and last seen is set to the message time.
        if (buddy == null && hino != null) {
            int gender = 0;
            if (data.containsKey("g")) {
                // A non-numeric "g" throws here, and nothing in this method catches it.
                gender = Integer.valueOf((String) data.get("g"));
            }
            String name = "";
            if (data.containsKey("n")) {
                name = (String) data.get("n");
            }
            buddy = new Buddy(hino, name, gender);
            if (data.containsKey("img")) {
                buddy.setImageName((String) data.get("img"));
            }
            if (data.containsKey("hob")) {
                buddy.setHobby((String) data.get("hob"));
            }
            if (data.containsKey("c")) {
                buddy.setExtraInfo((String) data.get("c"));
            }
            buddy.setLastSeen(msgTime);
            ChatDataHelper.refreshBuddy(this.getContentResolver(), buddy);
        }

        // EventHandlerBase gets the first chance at "aha". A false return hands the event to the
        // application object, which must be a Tracking.
        if (event.equals("aha")) {
            if (!EventHandlerBase.handleAhaEvent(this, fcm)) {
                final Tracking context = (Tracking) getApplicationContext();
                context.signIn(this, fcm);
            }
        } else if (event.equals("np")) {
            final Buddy msgBuddy = buddy;
            // Downloads run off the main thread. The new-style download of st + "_s" is tried
            // first, then the whole file plus saveSmallPic. The same fallback runs again if the
            // first attempt throws.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    final String rawText = MessageParser.buildPicUrl(st);

                    LogUtil.logInfo("AHAFirebaseMsgService", "msg: " + st + ", rawText: " + rawText);
                    boolean success = false;
                    try {
                        // first try new way, success -> insert to db
                        if (BinaryDownloader.downloadByNameAs(ServerUrls.unusedB,
                                st + "_s", MessageParser.buildSmallName(st))) {

                            LogUtil.logInfo("AHAFirebaseMsgService", "new save pic ok!!!!!!!");
                            success = ChatDataHelper.insertMessageIfNew(
                                    cr,
                                    hino,
                                    rawText,
                                    (short) 0, msgTime);
                        } else {
                            // now it is old way to save pics
                            LogUtil.logInfo("AHAFirebaseMsgService", "use old savePic..");
                            if (BinaryDownloader.downloadByName(ServerUrls.unusedB, st)) {
                                MessageParser.saveSmallPic(st);
                                success = ChatDataHelper.insertMessageIfNew(
                                        cr,
                                        hino,
                                        rawText,
                                        (short) 0, msgTime);
                            } else {
                                LogUtil.logError("AHAFirebaseMsgService", "ERROR in saveBytesResult");
                            }
                        }

                    } catch (Exception ex) {
                        LogUtil.logErrorWithException("AHAFirebaseMsgService", "ERROR recv EVENT_NEW_PIC", ex);
                        // now retry old way.
                        if (BinaryDownloader.downloadByName(ServerUrls.unusedB, st)) {
                            MessageParser.saveSmallPic(st);
                            success = ChatDataHelper.insertMessageIfNew(
                                    cr,
                                    hino,
                                    rawText,
                                    (short) 0, msgTime);
                        } else {
                            LogUtil.logError("AHAFirebaseMsgService", "ERROR in saveBytesResult");
                        }
                    }
                    // Only a successful insert notifies, with a 700 ms delay, so the badge and
                    // broadcast also run twice.
                    if (success) {
                        runDelayed(AHAFirebaseMessagingService.this, msgBuddy, rawText, 700, msgTime);
                    }

                }
            }).start();
        } else if (event.equals("esm")) {
            // The system message text is the URL built from "d". It is stored and shown as is.
            String type = MessageParser.buildSystemUrl(st);
            boolean success = ChatDataHelper.insertMessageIfNew(
                    cr,
                    hino,
                    type,
                    (short) 0, msgTime);
            if (success) {
                deliverMessage(buddy, type, 700, msgTime);
            }

        } else {
            boolean success = false;
            try {
                // A "k" key makes the message ignored entirely, before anything is stored.
                if (data.containsKey("k")) {
                    return;
                }
                // With "d2" the message is stored with that value as its tag; otherwise the
                // insert-if-new path is used.
                if (data.containsKey("d2")) {
                    success = ChatDataHelper.insertMessageWithTag(cr, hino, st,
                            (short) 0, msgTime, (String) data.get("d2"));


                } else {
                    success = ChatDataHelper.insertMessageIfNew(cr, hino, st,
                            (short) 0, msgTime);
                }
            } catch (Exception ex) {
                LogUtil.logException("AHAFirebaseMsgService", ex);
                return;
            }

            if (success) {
                try {
                    // The notification time comes from "m", not msgTime. If "m" is missing or
                    // non-numeric, Long.valueOf throws and the error is caught. The message stays
                    // stored, but deliverMessage never runs, so there is no badge update or
                    // broadcast.
                    deliverMessage(buddy, st, 700, Long.valueOf((String) data.get("m")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        LogUtil.logInfo("AHAFirebaseMsgService", "Received: " + data.toString());

    }

    @Override
    public void onNewToken(String token) {
        LogUtil.logWarning("AHAFirebaseMsgService", "Refreshed token");
        // Each refreshed token goes straight to ServerStub.updateRegId.
        ServerStub.updateRegId(this, token);
    }
}
