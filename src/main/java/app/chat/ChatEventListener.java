/*
 * Turns incoming chat, gift, prompt and group events into stored messages, system notifications
 * and in-app broadcasts. Most send and notify methods write through ChatDataHelper and, when the
 * insert is new, pass to notifyChat. notifyChat decides whether and when deliverMessage shows a
 * notification, then broadcasts a new-message intent. Delayed notices are parked in the pending
 * fields and replayed by MessageHandler on the Looper of the thread that built this listener;
 * cancelPending removes the queued replays. Group events flow loadGroup → pullGroup →
 * onNewGroupPull, with waitingGroups and pendingCallbacks holding callers that arrive while a
 * profile or group-list fetch is still running.
 */
package app.chat;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.melrabex.chatroulette.structs.Group;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import chat.model.Buddy;
import chat.model.Event;
import chat.model.PromptItem;

import live.hala.R;
import live.hala.Tracking;

import callback.GroupInfoCallback;
import callback.UpdateListener;
import app.request2.GroupListRequest;
import app.util.LogUtil;
import app.util.Util;

public class ChatEventListener {

    /**
     * Single slot for the delayed one-to-one notice. A later delayed deliverMessage call
     * overwrites these three fields, so any CMD_NEW_MSG already queued shows the latest values
     * when it fires.
     */
    private Buddy pendingMessage;
    private String pendingText;
    private long pendingTime;
    private Group pendingGroup;
    private String pendingGroupText;

    /**
     * Taken from the constructor's Context and used for the ChatDataHelper writes made by instance
     * methods; the static storeMessage gets its own from its argument.
     */
    private final ContentResolver resolver;
    private final Context context;

    public ChatEventListener(Context context){
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /**
     * Static nested class that holds the listener only weakly, so a queued delayed message does
     * not keep it reachable. handleMessage replays the stored pending notice with delay 0.
     */
    static class MessageHandler extends Handler{

        private final WeakReference outerRef;

        public MessageHandler(ChatEventListener outer){
            this.outerRef = new WeakReference(outer);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the listener has been collected before the delay runs out, the message is dropped
            // and no notice is shown.
            ChatEventListener outer = (ChatEventListener) outerRef.get();
            if (outer != null) {
                switch (msg.what) {
                    case CMD_NEW_MSG:
                        if(null != outer.pendingMessage){
                            // Delay 0 makes deliverMessage show the notification now, after it
                            // re-checks the notify options as they stand when the message fires.
                            outer.deliverMessage(
                                    outer.pendingMessage, outer.pendingText, 0, outer.pendingTime);
                        }
                        break;
                    case GROUP_NEW_MESSAGE:
                        // The delayed group notice that queueGroupNotice stored, shown now.
                        if (null != outer.pendingGroup) {
                            outer.queueGroupNotice(outer.pendingGroup, outer.pendingGroupText, 0);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Handler() binds to the Looper of the thread creating this listener, so construction must
     * happen on a Looper thread. Field initializers run before the constructor body; at that point
     * MessageHandler only stores a weak reference, so the unset context is not touched.
     */
    private final Handler handler = new MessageHandler(this);
    /**
     * The what codes for queued one-to-one and group replays; cancelPending removes messages by
     * these values.
     */
    private static final int CMD_NEW_MSG = 999;
    private static final int GROUP_NEW_MESSAGE = 989;

    /**
     * Decides how to surface a new message, then broadcasts its buddy id in every branch, even
     * when options or foreground state suppress the notification. Example: a message for a buddy
     * that ServerStub.isCurrentUser accepts arrives while the app is in the background. It reaches
     * deliverMessage with delay 500, so CMD_NEW_MSG fires half a second later unless
     * cancelPending(false) removes it first.
     */
    private void notifyChat(final Buddy chat, final String newMessage, final long time){
        if (ServerStub.isCurrentUser(chat.getBuddyId())) {
            LogUtil.logInfo("EvtListener", "chat activity visible:"+Tracking.isInForeground());
            // While the app is in the foreground nothing is notified for this buddy; only the
            // broadcast below goes out.
            if (!Tracking.isInForeground()) {
                deliverMessage(chat, newMessage, 500, time);
            }
        } else {
            // Replaces any queued what=651 message with a single one 100 ms out, so a burst of
            // messages leaves just one queued.
            this.handler.removeMessages(651);
            this.handler.sendEmptyMessageDelayed(651, (long)100);
            deliverMessage(chat, newMessage, 0, time);
        }

        //broadcast update to indicate new message
        final Intent intent = new Intent("live.aha.nmsg");
        // setPackage confines delivery to receivers inside that application package.
        intent.putExtra("live.aha.dt2", chat.getBuddyId());
        intent.setPackage("live.hala");
        context.sendBroadcast(intent);
    }

    /**
     * Shows the notification for a message, at once or after the given delay,
     * if the stored options allow it.
     * @param chat send message from chat
     * @param newMessage new message
     * @param delay delay millisecond to notify message
     * @param timeUTC time of this message
     */
    private void deliverMessage(Buddy chat, String newMessage, int delay, long timeUTC) {
        // Both stored options must be on. If either check fails the notice is dropped, and that
        // includes a delayed one replayed later.
        if (!OptionStore.isExitClearLoc(context)) {
            return;
        }
        if (!OptionStore.isNotifyOn(context, chat.getBuddyId())) {
            return;
        }
        // Zero shows the notice now. Any other delay parks the data in the pending fields and
        // posts CMD_NEW_MSG, whose handler calls back here with delay 0.
        if (delay == 0) {
            NotificationHelper.showMessageNotification(context,
                    chat, newMessage, timeUTC);
        } else {
            pendingMessage = chat;
            pendingText = newMessage;
            pendingTime = timeUTC;
            handler.sendEmptyMessageDelayed(CMD_NEW_MSG, delay);
        }
    }

    /**
     * Static form for callers without a listener instance; like broadcastErrorRes and
     * broadcastErrorText, it sends -1 as the code extra.
     */
    public static void broadcastError(Context context, String errMsg) {
        final Intent intent = new Intent("live.aha.emsg");
        intent.putExtra("live.aha.dt", -1);
        intent.putExtra("live.aha.dt2", errMsg);
        context.sendBroadcast(intent);
    }

    /**
     * pull the group list from server if it is not loaded yet, then handle the group
     *
     * @param g the grp that trigger the pull operation
     */
    private void pullGroup(final Group g, final Context context) {
        // The try covers only the synchronous part; the fetch callback below runs later, outside
        // it.
        try {
            List<Group> groupList = ServerStub.eventList;
            // A null global list means the groups are not loaded yet. A non-null list, even an
            // empty one, goes straight to onNewGroupPull.
            if (groupList == null) {
                // A fetch is already running, so this group's handling waits in pendingCallbacks.
                // It then runs with whatever ServerStub.eventList holds when that fetch completes.
                if (groupListLoading) {
                    pendingCallbacks.add(new UpdateListener() {
                        @Override
                        public void onUpdate(int errno, Object obj) {
                            onNewGroupPull(g, ServerStub.eventList);
                        }
                    });
                } else {
                    // Set before the request, so calls arriving while it runs are queued instead
                    // of starting a second fetch.
                    groupListLoading = true;
                    GroupListRequest.fetchMyGroups(context, new UpdateListener() {
                        @Override
                        public void onUpdate(int errno, Object obj) {
                            if (errno == 0) {
                                List<Group> newGroupList = (List<Group>) obj;
                                List<Group> oldGroupList = ServerStub.eventList;
                                // With no list in memory, the copy persisted in OptionStore
                                // supplies the sequence and member data to carry over.
                                if (oldGroupList == null) {
                                    oldGroupList = OptionStore.loadMyGroupList(context);
                                }
                                // bring up to date of seq info
                                if (oldGroupList != null && oldGroupList.size() > 0) {
                                    // Inside this loop, g is each fetched group and shadows the
                                    // parameter; matches are found with indexOf, so by
                                    // Group.equals. Example: an old entry with seq 7 and loaded
                                    // members gives its fetched twin seq 7 plus the same members,
                                    // admins and images. Groups new on the server keep their
                                    // fetched values, and old groups missing from the fetch are
                                    // dropped.
                                    for (Group g : newGroupList) {
                                        int i = oldGroupList.indexOf(g);
                                        if (i != -1) {
                                            final Group aGroup = oldGroupList.get(i);
                                            g.setSeq(aGroup.getSeq());
                                            if (aGroup.hasMembers()) {
                                                g.setMembers(aGroup.getMembers());
                                                g.setAdmins(aGroup.getAdmins());
                                                g.setImages(aGroup.getImages());
                                            }
                                        }
                                    }
                                }

                                // Published before the replays, so onNewGroupPull and every queued
                                // callback read the merged list. After the loop, g is again the
                                // group that triggered this pull.
                                ServerStub.eventList = newGroupList;
                                OptionStore.saveMyGroupList(context, newGroupList);
                                onNewGroupPull(g, ServerStub.eventList);
                                // Queued callbacks run after the triggering group, in arrival
                                // order. The list is then cleared so none of them runs twice.
                                for (UpdateListener l : (ArrayList<UpdateListener>) pendingCallbacks) {
                                    l.onUpdate(0, null);
                                }
                                pendingCallbacks.clear();
                            } else {
                                LogUtil.logError("EvtListener", "ERROR grpGetmyList:" + errno);
                                // Cleared so the next pullGroup starts a new fetch. Waiting
                                // callers still run, with ServerStub.eventList unchanged.
                                groupListLoading = false;
                                for (UpdateListener l : (ArrayList<UpdateListener>) pendingCallbacks) {
                                    l.onUpdate(errno, null);
                                }
                                pendingCallbacks.clear();
                            }
                        }
                    });
                }
            } else {
                onNewGroupPull(g, groupList);
            }
        } catch (Exception e) {
            LogUtil.logErrorWithException("EvtListener", "ERROR in groupPullevent", e);
        }
    }

    /**
     * Static path for callers without a listener. It stores the text in its system-url form only
     * if new, but shows the notification either way, with time 0 and no broadcast.
     */
    public static void storeMessage(Context context, Buddy buddy, String mess, long utcMilli) {
        final String buddyId = buddy.getBuddyId();
        final ContentResolver resolver = context.getContentResolver();
        ChatDataHelper.refreshBuddy(resolver, buddy);
        ChatDataHelper.insertMessageIfNew(resolver, buddyId, MessageParser.buildSystemUrl(mess), (short) 0, utcMilli);
        NotificationHelper.showMessageNotification(context, buddy, mess, 0);
    }

    /**
     * Only the queued handler message is removed; the pending fields keep their values until the
     * next delayed notice overwrites them.
     */
    public void cancelPending(final boolean isGroup) {
        this.handler.removeMessages(isGroup ? GROUP_NEW_MESSAGE : CMD_NEW_MSG);
    }

    /**
     * UpdateListener callbacks waiting on the running group-list fetch; only pullGroup fills and
     * drains this list.
     */
    private ArrayList pendingCallbacks = new ArrayList();
    /**
     * pullGroup sets this before fetching and clears it when the fetch fails.
     */
    private boolean groupListLoading = false;

    /**
     * Handle a new message of a group
     *
     * @param g group that has the new data
     */
    public void onNewGroupPull(final Group g, final List<Group> groups) {
        try {
            final String groupId = g.getGroupId();
            // The cached notify flag decides only whether a notice is raised; the sequence bump
            // below does not depend on it.
            boolean hasNew = IMWrapper.isGroupNotifyOnCached(context, groupId);
            if (hasNew) {
                // For the group that ServerStub.isCurrentGroup accepts, the notice waits 700 ms in
                // the pending group slot, where cancelPending(true) can still drop it. Other
                // groups are notified at once.
                if (ServerStub.isCurrentGroup(groupId)) {
                    queueGroupNotice(g, context.getString(R.string.group_new_message), 700);
                } else {
                    queueGroupNotice(g, context.getString(R.string.group_new_message), 0);
                }
            }
            LogUtil.logInfoWithClass(getClass(),"GrpName null:" + (groups == null));
            // With no list, the notice above is the only effect: there is no sequence bump, no
            // recent-list refresh and no broadcast.
            if (groups == null) {
                return;
            }
            // Only the first entry with a matching id is advanced, and its recent-list row is
            // refreshed with the current time.
            for (Group eg : groups) {
                if (eg.getGroupId().equals(groupId)) {
                    eg.nextSeq();
                    ChatDataHelper.refreshRecentProvider(resolver, groupId, (short) -1, System.currentTimeMillis());
                    break;
                }
            }
            // Sent whether or not the id was found in the list.
            Intent intent = new Intent("agpse");
            intent.putExtra("live.aha.dt2", groupId);
            intent.setPackage("live.hala");
            context.sendBroadcast(intent);

        } catch (Exception e) {
            LogUtil.logErrorWithException("EvtListener", "ERROR in _onNewGrpPull", e);
        }
    }

    public void broadcastErrorRes(final int errorResId) {
        final Intent intent = new Intent("live.aha.emsg");
        intent.putExtra("live.aha.dt", -1);
        intent.putExtra("live.aha.dt2", context.getString(errorResId));
        context.sendBroadcast(intent);
    }


    public void broadcastErrorCode(final int errCode, final String errMsg) {
        // Codes 44 and 888 are dropped without a broadcast.
        if(errCode == 44||errCode==888){
            return;
        }
        final Intent intent = new Intent("live.aha.emsg");
        intent.putExtra("live.aha.dt", errCode);
        intent.putExtra("live.aha.dt2", errMsg);
        context.sendBroadcast(intent);
    }

    public void broadcastErrorText(String errMsg) {
        final Intent intent = new Intent("live.aha.emsg");
        intent.putExtra("live.aha.dt", -1);
        intent.putExtra("live.aha.dt2", errMsg);
        context.sendBroadcast(intent);
    }

    // stores and notifies the kick-off text in the message center chat
    public void notifyGroupKickOff(final String groupId, final String groupName, final Event e) {
        // The kick-off text goes into the message center chat rather than the group. It is stored
        // in system-url form, while notifyChat receives the plain text.
        Buddy buddy = Util.getMessageCenterChat(context);
        ChatDataHelper.refreshBuddy(resolver, buddy);
        String msg = context.getString(R.string.group_kick_off, groupName);
        final long utcMilli = e.getTimestampOrNow();
        ChatDataHelper.insertMessageIfNew(resolver, buddy.getBuddyId(), MessageParser.buildSystemUrl(msg), (short) 0, utcMilli);
        notifyChat(buddy, msg, utcMilli);
    }

    public void notifyGift(final Buddy buddy, final String msg, final int giftId, final int giftNum, final long utcMilli) {
        LogUtil.logInfo("EvtListener", "new gift arrived");
        String buddyId = buddy.getBuddyId();
        String giftStr = MessageParser.buildGiftUrl(msg, giftId, giftNum);
        // Only a newly inserted gift raises a notice, so a duplicate delivery stays silent. The
        // notice shows the localized received-gift text with the sender's display name, not msg,
        // and uses time 0.
        if (ChatDataHelper.insertMessageIfNew(resolver, buddyId, giftStr, (short) 0, utcMilli)) {
            notifyChat(buddy, context.getString(R.string.you_receive_gift, buddy.getDisplayName()), 0);
        }
    }

    /**
     * Maps a group id to the GroupListener list of callers waiting on that id's profile fetch.
     * While a key is present, a fetch for it is running.
     */
    private HashMap waitingGroups = new HashMap();
    interface GroupListener{
        void onLoaded(Group group);
    }

    /**
     * Resolves a group id to a Group, fetching its profile when findGroup returns null, then hands
     * it to pullGroup. Example: three calls for the same unknown id before the fetch returns give
     * one fetch and two queued listeners, so pullGroup runs three times with the fetched group.
     */
    public void loadGroup(final String groupId, final Context context) {
        try {
            final Group grp = IMWrapper.getInstance()
                    .findGroup(context, groupId);

            if (grp == null) { // try retreive the group
                if(waitingGroups.containsKey(groupId)){
                    List groupListeners = (List) waitingGroups.get(groupId);
                    groupListeners.add(new GroupListener() {
                        @Override
                        public void onLoaded(Group group) {
                            pullGroup(group, context);
                        }
                    });
                }else{
                    // An empty list marks the fetch as running, so later calls for this id are
                    // queued instead of fetching again.
                    waitingGroups.put(groupId, new ArrayList());
                    IMWrapper.getInstance().fetchGroupProfile(
                            this.context, groupId, new GroupInfoCallback() {
                                @Override
                                public void onGroup(int errno, Group g, String errmsg) {
                                    // The group is cached in ServerStub.sessionMap before pulling;
                                    // each waiting listener then pulls the same group again.
                                    if (g != null) {
                                        ServerStub.sessionMap.put(g.getGroupId(), g);
                                        pullGroup(g, context);
                                        if (waitingGroups.containsKey(groupId)) {
                                            List<GroupListener> listeners = (List<GroupListener>) waitingGroups.get(groupId);
                                            for (GroupListener l : listeners) {
                                                l.onLoaded(g);
                                            }
                                            waitingGroups.remove(groupId);
                                        }
                                    } else {
                                        // On failure the waiters are discarded without being
                                        // called, and the next loadGroup for this id fetches
                                        // again.
                                        waitingGroups.remove(groupId);
                                    }
                                }

                                @Override
                                public void onList(int errno, List<Group> list, String errmsg) {

                                }

                        });
                }
            } else {
                pullGroup(grp, context);
            }
        } catch (Exception e) {
            LogUtil.logExceptionOnly(getClass(), e);
        }
    }

    /**
     * the message is insert before broadcast
     * @param chat to which chat
     */
    public void sendTextMessage(Buddy chat, String message, long timeUTCMillis) {
        try {
            final String buddyId = chat.getBuddyId();
            ChatDataHelper.refreshBuddy(resolver, chat);
            // A duplicate insert skips notifyChat entirely, so neither a notification nor the
            // new-message broadcast goes out.
            if (ChatDataHelper.insertMessageIfNew(resolver, buddyId, message, (short) 0, timeUTCMillis)) {
                notifyChat(chat, message, timeUTCMillis);
            }
        } catch (Exception e) {
            LogUtil.logException("EvtListener", e);
        }
    }

    public void sendMessageWithExtra(Buddy chat, String message, long timeUTCMillis, String extra){
        try {
            final String buddyId = chat.getBuddyId();
            ChatDataHelper.refreshBuddy(resolver, chat);
            // Same flow as sendTextMessage, but extra is stored with the message through
            // insertMessageWithTag.
            if (ChatDataHelper.insertMessageWithTag(resolver, buddyId, message, (short) 0, timeUTCMillis, extra)) {
                notifyChat(chat, message, timeUTCMillis);
            }
        } catch (Exception e) {
            LogUtil.logException("EvtListener", e);
        }
    }

    public void sendSystemMessage(final String chatId, String message, final long timeUTCMillis){
        // Stored with type 2 and no buddy refresh or notification. The broadcast goes out even if
        // the insert found a duplicate.
        ChatDataHelper.insertMessageIfNew(
                resolver, chatId, message, (short) 2, timeUTCMillis);
        //broadcast update to indicate new message
        final Intent intent = new Intent("live.aha.nmsg");
        intent.putExtra("live.aha.dt2", chatId);
        intent.setPackage("live.hala");
        context.sendBroadcast(intent);
    }

    public void notifyStatusPic(final Buddy buddy, final String msg, final long time) {
        final String buddyId = buddy.getBuddyId();
        ChatDataHelper.refreshBuddy(resolver, buddy);
        // The stored row is built from msg, while the notice shows the fixed status-picture string
        // with time 0.
        if (ChatDataHelper.insertMessageIfNew(resolver, buddyId, MessageParser.buildPicUrl(msg), (short) 0, time)) {
                            notifyChat(buddy, context.getString(R.string.status_pic_arrived), 0);
        }
    }

    /**
     * Stores the message in its system form and notifies it.
     *
     * @param chat the addresser
     * @param message the message to notify the user
     */
    public void sendEncodedText(Buddy chat, String message,	long timeUTCMillis) {
        final String buddyId = chat.getBuddyId();
        ChatDataHelper.refreshBuddy(resolver, chat);
        // The parameter is reassigned, so both the stored row and the notification text use the
        // converted form instead of the raw message.
        message = MessageParser.buildSystemUrl(message);
        if (ChatDataHelper.insertMessageIfNew(resolver, buddyId, message, (short) 0, timeUTCMillis)) {
            notifyChat(chat, message, 0);
        }
    }

    /**
     * Posts the prompt to the message center chat.
     */
    public void notifyPrompt(Activity activity, PromptItem promptItem) {
        try{
            Buddy currentBuddy = Util.getMessageCenterChat(activity);
            // The prompt's JSON is wrapped in a one-element list to fit notifyInstallPrompt and
            // stamped with the current time.
            List<String> resultList = new ArrayList<String>();
            resultList.add(promptItem.toJson());
            notifyInstallPrompt(currentBuddy, resultList, System.currentTimeMillis());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stores and notifies an install prompt, unless its target is already installed.
     *
     * @param chat the chat to store the prompt in
     * @param msgList the raw prompt messages
     */
    public void notifyInstallPrompt(Buddy chat, List<String> msgList, long timeUTCMillis) {
        // Only the first raw message is parsed and checked, so msgList needs at least one entry;
        // every entry is inserted below.
        PromptItem item = PromptItem.obtainFromRawText(msgList.get(0));
        // An installed target returns before anything is stored, recorded or notified.
        if (item.isTargetInstalled(context)) {
            LogUtil.logInfo("EvtListener", "already installed! ignore this system prompt event message!!!!");
            return;
        }

        String buddyId = chat.getBuddyId();
        ChatDataHelper.refreshBuddyIfNotExist(resolver, chat);
        ChatDataHelper.bulkInsertMessages(resolver, buddyId, msgList, (short) 0, timeUTCMillis);
        item.recordVisit(context);

        String txt = item.getDisplayText();
        if (txt == null || txt.length() == 0) {
            //default text
            txt = context.getString(R.string.notif_new_msg);
        }
        notifyChat(chat, txt, 0);
    }

    /**
     * Group counterpart of deliverMessage's delay handling, without the option checks. Zero shows
     * the group notification now; any other delay parks the notice in the single pending group
     * slot, so a second delayed notice before the first fires replaces its group and text.
     */
    private void queueGroupNotice(final Group g, final String text, final int delay) {
        if (delay == 0) {
            NotificationHelper
                    .showGroupNotification(context, g, text, false);
        } else {
            this.pendingGroup = g;
            this.pendingGroupText = text;
            this.handler.sendEmptyMessageDelayed(GROUP_NEW_MESSAGE,(long) delay);
        }
    }
}
