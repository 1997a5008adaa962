/*
 * Entry points the UI calls for chat work. Each operation checks network and login state, then
 * does one of three things: it runs its request on ServerStub.executor, it queues itself with
 * ServerStub.addPendingTask, or it reports an error code to the callback. Group lists, user
 * caches, the session token and download sets are shared static state in ServerStub and in this
 * class, so one call's results feed later lookups; fetchMyGroups fills eventList, which
 * countUnread and findGroup read. Service-backed calls go through the IChatService set by
 * IMServiceConnection or setService, and sendTo holds its work until the binding arrives.
 */
package com.velbetro.sayhi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import app.chat.ChatEventListener;
import app.chat.EventHandlerBase;
import app.chat.MessageParser;
import app.chat.OptionStore;
import app.chat.ServerUrls;

import app.request.BaseRequest;
import app.request.BatchUserRequest;
import app.request.BinaryDownloader;
import app.request.BlockRequest;
import app.request.DeleteAccountRequest;
import app.request.JsonRequest;
import app.request.PagedRequest;
import app.request.SetNotifyRequest;
import app.request.UploadPhotoRequest;

import app.request2.GroupListRequest;
import app.request2.GroupMessageRequest;
import app.request2.GroupProfileRequest;

import app.util.ContactsSync;
import app.util.LogUtil;
import app.util.Util;

import chat.model.Buddy;

import service.IChatService;

import com.melrabex.chatroulette.structs.Group;
import com.melrabex.chatroulette.structs.MyLocation;

import callback.ActionListener;
import callback.BuddyListCallback;
import callback.FetchCallback;
import callback.GroupInfoCallback;
import callback.ListCallback;
import listener.SendCallback;
import callback.UpdateListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import live.hala.AHAFirebaseMessagingService;
import live.hala.R;

/**
 * Singleton: the private constructor records itself in instance, and getInstance creates it lazily
 * on first use without synchronization.
 */
public class IMWrapper {
    public static IMWrapper instance;
    /**
     * URLs currently being fetched by fetchImage or fetchImageAs. An entry is added before the
     * task is queued and removed in the task's finally block, so a second call for the same URL
     * returns early until the first finishes.
     */
    private final static HashSet pendingDownloads = new HashSet();

 
    /**
     * Per-group notification flags keyed by group id. isGroupNotifyOnCached fills it lazily,
     * setFlag writes through it, and clearFlagCache makes the next read go back to OptionStore.
     */
    private final static HashMap flagCache = new HashMap();
    /**
     * Collects work that sendTo submits before the service is bound, and runs it in
     * onServiceConnected.
     */
    private final IMServiceConnection connection = new IMServiceConnection();

    private IMWrapper() {
        instance = this;
    }

    public static IMWrapper getInstance() {
        if (instance == null) {
            instance = new IMWrapper();
        }
        return instance;
    }

    /**
     * Returns ServerStub.sendFailures unchanged; nothing is computed here.
     */
    public static int getSessionKeyCode() {
        return ServerStub.sendFailures;
    }

    public static String getUserKey() {
        // Returns an empty string rather than null when no token is set, so callers can
        // concatenate or compare without a null check.
        return ServerStub.sessionToken != null && ServerStub.sessionToken.length() > 0 ? ServerStub.sessionToken : "";
    }

    /**
     * Returns ServerStub.lastMessageText as it stands.
     */
    public static String getNickname() {
        return ServerStub.lastMessageText;
    }



    /**
     * Delegates to ServerStub.getEventIndex; countUnread is the method that sums per-group seq
     * values.
     */
    public static int getTotalUnread() {
        return ServerStub.getEventIndex();
    }

    /**
     * Subtracts BaseRequest.timeOffset from the wall clock in milliseconds. For example, a current
     * time of 10,000 and an offset of 4,000 give 6,000.
     */
    public static long getUptime() {
        return System.currentTimeMillis() - BaseRequest.timeOffset;
    }

    /**
     * Sets the seq of the group with this id; countUnread later reads that value back as the
     * unread count. Only the first matching group is changed, and an unknown id changes nothing.
     */
    public static void setGroupUnread(final Context context,
                                      final String groupId, final int count) {
        // The shared list is read once into a local, so the null check and the loop see the same
        // reference.
        List list = ServerStub.eventList;
        if (list != null) {
            for (Group event : (List<Group>) list)
                if (event.getGroupId().equals(groupId)) {
                    event.setSeq(count);
                    LogUtil.logInfo("IMWrap",
                            "group " + event.getGroupId() + " unread count set to " + count + " !z!");
                    break;
                }
        } else try {
            // When no list is loaded, fetchMyGroups loads one and the same update is applied in
            // onList, but only for result 0 with eventList set by then. The error path calls
            // onGroup, which is empty here, so the count is not applied.
            fetchMyGroups(context, new GroupInfoCallback() {
                @Override
                public void onList(int result, List grpList,
                                   String message) {
                    if (result == 0 && ServerStub.eventList != null)
                        for (Group event : (List<Group>) ServerStub.eventList) {
                            if (event.getGroupId().equals(groupId)) {
                                event.setSeq(count);
                                break;
                            }
                        }
                }

                @Override
                public void onGroup(int result, Group grp,
                                    String message) {
                }
            });
        } catch (Exception e) {
            LogUtil.logException("IMWrap", e);
        }
    }

    /**
     * Login state is ServerStub's connection state. The other methods here test it through this
     * call or through ServerStub.isConnected directly.
     */
    public static boolean isLoggedIn() {
        return ServerStub.isConnected();
    }

    /**
     * Reads through flagCache. The first call for a group id asks OptionStore and stores the
     * answer, and later calls return the cached Boolean. setFlag keeps the cache and OptionStore
     * in step.
     */
    public static boolean isGroupNotifyOnCached(Context context, String groupId) {
        if (flagCache.containsKey(groupId)) {
            return (Boolean) flagCache.get(groupId);
        }
        boolean flag = OptionStore.isGroupNotifyOn(context, groupId);
        flagCache.put(groupId, flag);
        return flag;
    }

    /**
     * Permission to message comes from the VIP check in ChatDataHelper.
     */
    public static boolean isMessagingAllowed(Context context) {
        return ChatDataHelper.isVip(context);
    }

    public static void clearFlagCache() {
        flagCache.clear();
    }

    /**
     * Updates the cache before persisting, so isGroupNotifyOnCached returns the new value at once.
     */
    public static void setFlag(Context context, boolean flag, String groupId) {
        flagCache.put(groupId, flag);
        OptionStore.setGroupNotify(context, flag, groupId);
    }

    public static boolean isVersionValid(Context context, int newIndex) {
        // Accepts only a step of exactly 1 over the stored sync key, or a step of -15. For
        // example, stored 4 and new 5 give 1, which is valid; stored 15 and new 0 give -15, which
        // is valid; stored 4 and new 7 give 3, which is not.
        int index = newIndex - OptionStore.getSyncKey(context);
        if (index == 1 || index == -15) {

            return true;
        }
        // Any other step clears all recent records (the table argument is null) and starts a full
        // contact fetch. It then returns false, so syncAccount and LoginFinishRunnable do not save
        // the new key.
        LogUtil.logInfo("IMWrap",
                "not normal should remove all contacts and fetch all over again!");
        ChatDataHelper.deleteRecentRecords(context,
                null);
        ContactsSync.getInstance().fetchContacts(
                context, false, null);

        return false;

    }



    /**
     * Batch lookup fired by queueBuddyFetch's handler. It fetches every queued id in one
     * BatchUserRequest on the executor and caches and stores each Buddy returned. Ids the server
     * did not return are recorded in ignoredIds. It then notifies and clears every callback in
     * callbacksByActivity.
     */
    private void fetchBuddiesByHiNo(final Context context, List hiNoLiNst) {

        try {
            // Copied into a set so returned ids can be removed, leaving only the missing ones.
            final HashSet hiNoList = new HashSet(hiNoLiNst);

            ServerStub.executor.execute(new Runnable() {
                @Override
                public void run() {
                    PagedRequest pagedRequest = new BatchUserRequest(hiNoList);
                    // Runs on the executor thread, so every callback below is invoked off the
                    // thread that queued the ids.
                    final int resCode = pagedRequest.execute();


                    if (resCode == 0) {
                        // Each returned buddy goes into userCache and is written to the content
                        // provider and to its recent entry, with -1 and the current time.
                        ArrayList<Buddy> buddyList = pagedRequest.getItems();
                        ContentResolver contentResolver = context.getContentResolver();
                        for (Buddy buddy : buddyList) {
                            ServerStub.userCache.put(buddy.getBuddyId(), buddy);
                            ChatDataHelper.refreshBuddy(contentResolver, buddy);
                            ChatDataHelper.refreshRecentEntry(context, buddy, -1, System.currentTimeMillis());
                            hiNoList.remove(buddy.getBuddyId());
                        }
                        if (hiNoList.size() > 0) { // still buddy missing
                            // Ids that were requested but not returned; queueBuddyFetch never
                            // starts a fetch for them again, and nothing in this class removes
                            // them.
                            ignoredIds.addAll(hiNoList);
                        }

                        // Each callback gets code 0 with a null payload, not the buddies. An
                        // exception from one callback is swallowed so the others still run.
                        for (ActionListener callback : (Collection<ActionListener>) callbacksByActivity.values()) {
                            try {
                                callback.onResult(0, null);
                            } catch (Exception ignore) {
                            }
                        }
                        // Emptied after the loop, so each registered callback is notified once per
                        // batch.
                        callbacksByActivity.clear();

                    } else {
                        // On a non-zero result the same callbacks receive that code instead, and
                        // are then cleared the same way.
                        for (ActionListener callback : (Collection<ActionListener>) callbacksByActivity.values()) {
                            try {
                                callback.onResult(resCode, null);
                            } catch (Exception ignore) {
                            }
                        }
                        callbacksByActivity.clear();

                    }
                }
            });
        } catch (Exception e) {
            LogUtil.logErrorWithException("IMWrap",
                    "ERROR in fetchBuddyListByHiNoLIst", e);
        }
    }

    /**
     * With force false, ids that getBuddyByHiNo finds go straight into the result and only the
     * misses are fetched; with force true every id is fetched. If nothing needs fetching, the
     * callback runs on the caller's thread; otherwise it runs on the executor thread.
     */
    public static void fetchBuddyList(final Context context, List hiNoLiNst,
                                      final BuddyListCallback callback, boolean force) {
        try {
            // Shared by the cache pass and the network task, so the callback gets cached and
            // fetched buddies in one list. On failure it still holds the cached ones.
            final ArrayList buddyList = new ArrayList();
            int len = hiNoLiNst.size();
            // Stays null until some id needs fetching; a null set selects the synchronous path
            // below.
            HashSet hiNoList = null;
            // Example: ids [a, b, a] with only a cached and force false put a into buddyList twice
            // and b into hiNoList once, so one request is made, for b alone.
            for (int i = 0; i < len; i++) {
                String hiNo = (String) hiNoLiNst.get(i);
                if (force) {
                    if (hiNoList == null)
                        hiNoList = new HashSet();
                    hiNoList.add(hiNo);
                } else {
                    Buddy cati = getBuddyByHiNo(context, hiNo);
                    if (cati != null) {
                        buddyList.add(cati);
                    } else {
                        if (hiNoList == null)
                            hiNoList = new HashSet();
                        hiNoList.add(hiNo);
                    }
                }
            }
            if (hiNoList != null) {
                // Copied into a final local so the runnable can capture it.
                final HashSet hiNoLiNst2 = hiNoList;
                ServerStub.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        PagedRequest pagedRequest = new BatchUserRequest(hiNoLiNst2);
                        int resCode = pagedRequest.execute();

                        if (resCode == 0) {
                            ArrayList<Buddy> resList = pagedRequest.getItems();
                            ContentResolver resolver = context.getContentResolver();
                            for (Buddy buddy : resList) {
                                ServerStub.userCache.put(buddy.getBuddyId(), buddy);
                                ChatDataHelper.refreshBuddy(resolver, buddy);
                                ChatDataHelper.refreshRecentEntry(context, buddy, -1, System.currentTimeMillis());
                                // Fetched buddies are appended after the cached ones, in the order
                                // getItems returns them.
                                buddyList.add(buddy);
                            }
                            try {
                                callback.onResult(0, buddyList);
                            } catch (Exception e) {
                            }
                        } else {
                            try {
                                callback.onResult(resCode, buddyList);
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            } else {
                // Nothing to fetch: the callback gets code 0 and the cached buddies; an empty
                // input list gives an empty result.
                callback.onResult(0, buddyList);
            }
        } catch (Exception e) {
            LogUtil.logErrorWithException("IMWrap",
                    "ERROR in fetchBuddyListByHiNoLIst", e);
        }

    }

    public static void fetchMyGroups(Context context,
                                     final GroupInfoCallback callback) {
        // When a group list is already in memory, it is handed back synchronously without
        // contacting the server.
        if (ServerStub.eventList != null) {
            LogUtil.logInfo("IMWrap", "mMyGrpList size:"
                    + ServerStub.eventList.size());
            // The callback may be null here. The other paths call it inside try blocks, which also
            // absorb a null callback.
            if (callback != null) {
                callback.onList(0, ServerStub.eventList, null);
            }
        } else {
            // Seeds eventList from OptionStore before the request, so readers see the saved list
            // while GroupListRequest runs.
            ServerStub.eventList = OptionStore.loadMyGroupList(context);
            GroupListRequest.fetchMyGroups(context, new UpdateListener() {

                @Override
                public void onUpdate(int errCode, final Object data) {
                    if (errCode == 0) {
                        final List grpList = (List) data;
                        if (ServerStub.eventList != null) {
                            for (Group group : (List<Group>) grpList) {
                                // indexOf relies on Group.equals to find the same group in the old
                                // list. The old seq carries over to the fresh object, and so do
                                // members, admins and images when the old entry had members
                                // loaded, so a refresh does not lose them.
                                int index = ServerStub.eventList.indexOf(group);
                                if (index != -1) {
                                    Group original = (Group) ServerStub.eventList.get(index);
                                    group.setSeq(original.getSeq());
                                    if (original.hasMembers()) {
                                        group.setMembers(original.getMembers());
                                        group.setAdmins(original.getAdmins());
                                        group.setImages(original.getImages());
                                    }
                                }
                            }
                        }
                        // The merged list replaces the shared one and is saved, so the next load
                        // while eventList is null starts from it.
                        ServerStub.eventList = grpList;
                        OptionStore.saveMyGroupList(context, grpList);
                        try {
                            callback.onList(0, grpList, null);
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            // Errors go to onGroup, not onList, with a try-later message; the
                            // error code is passed through unchanged.
                            callback.onGroup(
                                    errCode,
                                    null,
                                    context.getString(R.string.error_try_later));
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns null both when the user is unknown and when the lookup throws; the exception is only
     * logged.
     */
    public static Buddy getBuddyByHiNo(Context context, String hiNo) {
        try {

            return ServerStub.getUserOrCached(context, hiNo);
        } catch (Exception e) {
            LogUtil.logErrorWithException("IMWrap",
                    "ERROR in getBuddyByHiNo", e);
        }
        return null;
    }

    /**
     * Always returns null; no location is tracked here.
     */
    public MyLocation getLocation() {
        return null;
    }

    /**
     * Calls EventHandlerBase.fetchGroupMessages with the given arguments.
     */
    public void sendMessage(final Context context, final String toId, int toType,
                            ListCallback callback, boolean shouldPush, long msgId,
                            long seqNo, boolean forceRetry) {
        // Runs immediately only with both login and network.
        if (isLoggedIn() && Util.isNetworkConnected(context)) {
            EventHandlerBase.fetchGroupMessages(context, toId, toType,
                    callback, shouldPush, msgId, seqNo, forceRetry);
        } else {
            // Otherwise the call is queued with ServerStub.addPendingTask. Its onReady repeats the
            // same fetch and logs any exception.
            ServerStub.addPendingTask(new FetchCallback() {
                @Override
                public void onReady() {
                    try {
                        EventHandlerBase.fetchGroupMessages(context, toId,
                                toType, callback, shouldPush,
                                msgId, seqNo, forceRetry);
                    } catch (Exception e) {
                        LogUtil.logException("IMWrap", e);
                    }
                }
            });
        }
    }

  
    /**
     * Sends the group profile with the current session token. On success the server's copy is
     * merged into the matching eventList entry and then reported. Any non-zero result becomes 195
     * with an invalid-input message, and no network gives 195 with a try-later message.
     */
    public void createGroup(final Activity activity, final Group group, final GroupInfoCallback callback, final boolean retry) {
        if (Util.isNetworkConnected(activity)) {
            if (isLoggedIn()) {
                ServerStub.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            GroupProfileRequest request = new GroupProfileRequest(ServerStub.sessionToken, group);
                            int resCode = request.execute();
                            if (resCode != 0) {
                                callback.onGroup(195, null, activity.getString(R.string.error_invalid));
                            } else {
                                Group resGroup = request.getMyProfile();
                                if (ServerStub.eventList != null) {
                                    // Only a group already in eventList is updated; a new group is
                                    // not added to the list here.
                                    int index = ServerStub.eventList.indexOf(resGroup);
                                    if (index > -1) {
                                        ((Group) ServerStub.eventList.get(index)).mergeFrom(resGroup);
                                    }
                                }
                                callback.onGroup(0, resGroup, null);
                            }
                        } catch (Exception e) {
                            // Exceptions, including those thrown by the callback, are only logged.
                            LogUtil.logErrorWithException("IMWrap", "ERROR in GrpCreat", e);
                        }
                    }
                });
            } else {

                // Logged out: retry true allows one re-attempt after login, because the re-call
                // passes false. If that re-attempt is still logged out, the task it queues does
                // nothing when it fires, and the callback is not called on this path.
                ServerStub.addPendingTask(new FetchCallback() {
                    @Override
                    public void onReady() {
                        try {
                            if (retry)
                                IMWrapper.this.createGroup(activity, group, callback, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            try {
                callback.onGroup(195, null, activity.getString(R.string.error_try_later));
            } catch (Exception e) {
            }
        }
    }


    /**
     * The form without retry: a logged-out caller fails at once unless this is the first launch.
     */
    public void fetchGroupProfile(Context context, String id,
                                  GroupInfoCallback callback) {
        fetchGroupProfileById(context, id, false, callback);
    }


    public void fetchGroupProfileById(final Context context,
                                      final String gid,
                                      boolean retry, final GroupInfoCallback callback) {
        if (Util.isNetworkConnected(context)) {

            // On first launch while logged out, the request is built without a session token via
            // GroupProfileRequest(gid); otherwise it uses ServerStub.sessionToken.
            boolean toUseForRecovering = false;
            if (!isLoggedIn()) {
                if (OptionStore.isFirstLaunch(context)) {
                    toUseForRecovering = true;
                } else if (retry) {
                    ServerStub.addPendingTask(new FetchCallback() {
                        @Override
                        public void onReady() {
                            IMWrapper.this.fetchGroupProfileById(context, gid, false, callback);
                        }
                    });
                    return;
                } else {
                    try {
                        // Logged out, with no retry and not the first launch: it fails at once
                        // with 195 and an empty message.
                        callback.onGroup(195, null, "");
                    } catch (Exception e) {
                        LogUtil.logErrorWithException("IMWrap", "ERROR in GrpGetProfilebyid", e);
                    }
                    return;
                }
            }

            final boolean finalUseSignToken = toUseForRecovering;
            ServerStub.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        GroupProfileRequest request;
                        if (finalUseSignToken) {
                            request = new GroupProfileRequest(gid);
                        } else {
                            request = new GroupProfileRequest(ServerStub.sessionToken, gid);
                        }
                        int resCode = request.execute();
                        if (resCode != 0) {
                            callback.onGroup(195, null, context.getString(R.string.error_invalid));
                        } else {
                            Group resgrp = request.getMyProfile();
                            // Results are kept in ServerStub.sessionMap by group id. An existing
                            // entry is merged in place, while the callback receives the fresh
                            // object.
                            Group cached = (Group) ServerStub.sessionMap.get(gid);
                            if (cached != null) {
                                cached.mergeFrom(resgrp);
                            } else {
                                ServerStub.sessionMap.put(gid, resgrp);
                            }
                            callback.onGroup(0, resgrp, null);
                        }
                    } catch (Exception e) {
                        LogUtil.logErrorWithException("IMWrap", "ERROR in GrpGetProfilebyid", e);
                    }
                }
            });
        } else {
            try {
                // No network reports 19235, a different code from the 195 failures above.
                callback.onGroup(19235, null,
                        context.getString(R.string.error_network_not_available));
            } catch (Exception e) {
                LogUtil.logErrorWithException("IMWrap", "ERROR in GrpGetProfilebyid", e);
            }
        }
    }


    /**
     * Uploads the picture that MediaUploadTask saved as msgId (with its "_s" thumbnail) for the
     * group, then sends it to the group in its p:// form through sendImage, which reports to the
     * callback. A failed upload goes to the callback with its code.
     */
    public void handleAck(final String grpId, final String msgId, final SendCallback callback) {
        // The bound service is cast to ServerStub to reach its context. A null or different
        // service throws here, before anything is queued.
        final Context context = ((ServerStub) service).context;
        ServerStub.executor.execute(() -> {
            final JsonRequest upload = new UploadPhotoRequest(context, grpId, msgId, System.currentTimeMillis());
            final int resCode = upload.execute();
            if (resCode == 0) {
                // The reply's "d" field names the stored picture; when it is absent, msgId is
                // used.
                sendImage(context, grpId, MessageParser.buildPicUrl(upload.json.optString("d", msgId)), callback);
            } else {
                callback.onResult(resCode, null, null);
            }
        });
    }

    /**
     * Inserts the message row first. It then sends at once, defers the send until login through
     * DeferredUploadCallback, or, without network, marks the row with status 4. The row id travels
     * with the send to sendMsgResult.
     */
    public void sendImage(final Context context, final String gid, final String token, final SendCallback callback) {
        final long rid = ChatDataHelper.insertGroupMessage(context.getContentResolver(), gid, ServerStub.sessionToken, token, (short) 5, -1L);
        if (Util.isNetworkConnected(context)) {
            if (isLoggedIn()) {
                ServerStub.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        JsonRequest request = new GroupMessageRequest(context, ServerStub.sessionToken, gid, 0, token);
                        int resCode = request.execute();

                        EventHandlerBase.sendMsgResult(context, resCode, gid, ServerStub.sessionToken, rid, token, callback, request);
                    }
                });
            } else {
                // Logged out: the row id goes in as DeferredUploadCallback's time, and
                // DeferredUploadRunnable passes it on to sendMsgResult just as the direct path
                // does.
                ServerStub.addPendingTask(new DeferredUploadCallback(this, context, gid, token, rid, callback));
            }
        } else {
            // Offline: the row stays and only its status changes; nothing is queued and the
            // callback is not called.
            ChatDataHelper.updateGroupMessageStatus(context.getContentResolver(), gid, ServerStub.sessionToken, (short) 4, rid);
        }
    }

    public void uploadAvatar(final Activity activity, final String groupId, final String strMessage, final SendCallback callback) {
        if (Util.isNetworkConnected(activity)) {
            if (isLoggedIn()) {
                // The token is captured before queueing, so the request and the row both use the
                // token from call time.
                final String key = ServerStub.sessionToken;
                ServerStub.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        String fileName = MessageParser.parseStampBucket(strMessage);
                        // A message that parseStampBucket cannot parse reports 888 and sends
                        // nothing; no row is inserted on that path.
                        if (fileName == null) {
                            if (callback != null) {
                                try {
                                    callback.onResult(888, null, null);
                                } catch (Exception e) {
                                }
                            }
                            return;
                        }
                        // Appended unchanged to the stripped message; it goes into the request
                        // only, not into the local row.
                        final String suffix = "_8efb080a92149c30b927931e46d2a7f81fda86b1";
                        JsonRequest request = new GroupMessageRequest(activity, key, groupId, 1, MessageParser.stripCodePrefix(strMessage) + suffix);
                        // The row stores the original string and is inserted before executing, so
                        // its id is available for sendMsgResult.
                        long id = ChatDataHelper.insertGroupMessage(activity.getContentResolver(), groupId, key, strMessage, (short) 5, -1L);
                        int resCode = request.execute();

                        EventHandlerBase.sendMsgResult(activity, resCode, groupId, key, id, strMessage, callback, request);
                    }
                });
            } else {
                // Unlike sendImage, calls made while logged out or offline are not queued. An
                // error is broadcast and the callback is not called.
                ChatEventListener.broadcastError(activity, activity.getString(R.string.error_try_later));
            }
        } else {
            ChatEventListener.broadcastError(activity, activity.getString(R.string.error_network_not_available));
        }
    }

    /**
     * Asks the bound service to disconnect. Without a service it only logs, and remote failures
     * are logged too.
     */
    public void shutdown(final Context context, boolean force) {
        try {
            if (service != null) {
                service.disconnect(force);
            } else {
                LogUtil.logError("IMWrap", "ERROR in handleExit!!! mService shouldn't be null here");
            }
        } catch (Exception e) {
            LogUtil.logErrorWithException("IMWrap", "ERROR in handleExit!!!", e);
        }
    }

    /**
     * Cancels pending notifications in ServerStub's message handler and in the messaging service;
     * the second cancel runs even when the handler is absent.
     */
    public void removeNotification(boolean force) {
        try {
            ChatEventListener mh = ServerStub.messageHandler;
            if (mh != null) {
                mh.cancelPending(force);
            } else {
                LogUtil.logError("IMWrap", "mService is null here when removeNotification called!!!(should be fixed)");
            }
            AHAFirebaseMessagingService.cancelPending(force);
        } catch (Exception e) {
            LogUtil.logErrorWithException("IMWrap", "ERROR in removeNotification!!!", e);
        }
    }

    /**
     * Forwards to the bound service. A null service throws NullPointerException, which is caught
     * and logged like remote errors; sendAnimation and sendPicture behave the same way.
     */
    public void resend(long id, boolean isBdy) {
        try {
            service.resend(id, isBdy);
        } catch (Exception e) {
            LogUtil.logErrorWithException("IMWrap", "ERROR in resend!!!", e);
        }
    }

    public void sendAnimation(String toUid, String content, int catalogIndex, boolean isGrp, boolean selfOnly, TaskCallback.TaskCallbackStub callback) {
        try {
            service.sendStamp(toUid, content, catalogIndex, isGrp, selfOnly, callback);
        } catch (Exception e) {
            LogUtil.logErrorWithException("IMWrap", "ERROR in sendAnim", e);
        }
    }

    public void sendPicture(String uuid, TaskCallback callback) {

        try {
            service.sendPic(uuid, callback);
        } catch (Exception e) {
            LogUtil.logErrorWithException("IMWrap",
                    "ERROR in sendPic", e);
        }
    }

    /**
     * Sends through the service when it is bound. Otherwise the send waits on the service
     * connection and runs when onServiceConnected fires, and it is skipped if the service is still
     * null then.
     */
    public void sendTo(final String toUid, final String content,
                       final boolean isGrp, final String label,
                       final TaskCallback callback) {
        try {
            if (service != null) {
                service.sendMessage(toUid, content, isGrp, label, callback);
            } else {
                connection.addCallback(new FetchCallback() {

                    @Override
                    public void onReady() {
                        try {
                            if (service != null) {
                                service.sendMessage(toUid, content, isGrp, label, callback);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.logErrorWithException("IMWrap",
                    "ERROR in sendTo", e);
        }
    }

    /**
     * Runs a SetNotifyRequest with these values on the executor. On success with store true, the
     * pair is saved through Buddy.putAlias. The callback gets the result on the executor thread,
     * or 195 if anything throws.
     */
    public void loginWithPassword(final Context context, final String hiNo,
                                  final String password, final boolean store,
                                  final TaskCallback callback) {
        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final int resCode = new SetNotifyRequest(hiNo, password).execute();

                    if (store && resCode == 0) {
                        Buddy.putAlias(context, hiNo, password);
                    }

                    callback.onTaskResult(resCode, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        callback.onTaskResult(195, null);
                    } catch (Exception ee) {
                    }
                }
            }
        });
    }

    /**
     * Stores the buddy through ServerStub.setCurrentUser.
     */
    public void saveBuddy(Context context, Buddy buddy) {
        ServerStub.setCurrentUser(context, buddy);
    }

    /**
     * Sets the service directly, as an alternative to the binder path; callbacks queued by sendTo
     * are not run from here.
     */
    public void setService(IChatService service) {
        this.service = service;
    }

    public void onBuddyUpdated(Context context, Buddy buddy) {
    }

    /**
     * Runs BlockRequest for the table on the executor. The listener hears only success (0);
     * failures and exceptions produce no callback.
     */
    public void syncAccount(final Activity activity, final String tableName,
                            final boolean recover, final UpdateListener callback) {
        // With recover true and a "j" value in the reply, the value is stored as
        // ServerStub.syncVersion and its type bits are checked by isVersionValid. On a valid step,
        // the table's recent records are cleared and the bits are saved as the new sync key.
        if (recover) {
            ServerStub.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JsonRequest req = new BlockRequest(activity, tableName, true);
                        if (req.execute() == 0) {
                            if (req.json.has("j")) {
                                ServerStub.syncVersion = req.json.getLong("j");
                                // Only the bits from MessageParser.extractTypeBits are compared
                                // with the stored sync key, not the full version.
                                final int newIndex = MessageParser.extractTypeBits(ServerStub.syncVersion);
                                if (IMWrapper.isVersionValid(activity, newIndex)) {
                                    ChatDataHelper.deleteRecentRecords(activity, tableName);
                                    OptionStore.saveSyncKey(activity, newIndex);
                                }
                            }
                            if (callback != null)
                                callback.onUpdate(0, null);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            ServerStub.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JsonRequest req = new BlockRequest(activity, tableName, false);
                        if (req.execute() == 0) {
                            if (callback != null)
                                callback.onUpdate(0, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void onEvent(Context context, String eventName, boolean b, String stringValue) {
    }

    /**
     * Runs a LoginRunnable for hiNo on the executor; that task reports to the callback.
     */
    public void submitBuddyRequest(Activity activity, String hiNo, TaskCallback.TaskCallbackStub callback) {
        ServerStub.executor.execute(new LoginRunnable(this, activity, callback, hiNo));
    }

    /**
     * Holds FetchCallbacks added before binding, runs them in insertion order on connection, and
     * then clears them. Disconnection only logs, so service keeps its last value.
     */
    private final class IMServiceConnection implements ServiceConnection {
        private ArrayList callbacks = new ArrayList();

        public IMServiceConnection() {
        }

        public void addCallback(FetchCallback runnable) {
            callbacks.add(runnable);
        }

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            LogUtil.logInfo("IMWrap",
                    "onServiceConnected!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            // Wraps the binder as IChatService and publishes it on the wrapper before running the
            // queued callbacks, which read service themselves.
            IChatService service1 = IChatService.Stub.asInterface(service);
            IMWrapper.this.service = service1;
            for (FetchCallback runnable : (ArrayList<FetchCallback>) callbacks) {
                runnable.onReady();
            }
            callbacks.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            LogUtil.logInfo("IMWrap",
                    "onServiceDisconnected! Nothing we did");
        }
    }

    // //////////////////////////////
    // service part
    // //////////////////////////////
    public IChatService service = null;
    /**
     * Maps a gift URL to its bytes. A null value marks a download in progress, and that entry is
     * removed if the download stores no bytes.
     */
    private final HashMap giftCache = new HashMap();
    /**
     * Ids queued or being fetched, shared by fetchBuddy and queueBuddyFetch to avoid duplicate
     * requests. It is backed by a concurrent map because executor and handler threads both change
     * it.
     */
    private final Set pendingFetches = Collections.newSetFromMap(new ConcurrentHashMap());
    /**
     * One ActionListener per activity class simple name. A newer registration from the same class
     * replaces the older one, and the map is cleared after each batch.
     */
    private final ConcurrentHashMap callbacksByActivity=new ConcurrentHashMap();
    /**
     * Ids that a batch asked for but did not get back; queueBuddyFetch skips them.
     */
    private final Set ignoredIds = Collections.newSetFromMap(new ConcurrentHashMap());

    /**
     * Looks in memory, then in the cache file, and returns the bytes if either has them.
     * Otherwise, when online, it starts a background download and returns null; the listener hears
     * 0 once the bytes are saved, and a later call finds them in memory.
     */
    public byte[] loadGiftBytes(Context context, final String url, final UpdateListener listener) {
        // containsKey is true once a download task has started, because of the null marker, so
        // such a call returns null without starting a second download.
        if (giftCache.containsKey(url)) {
            return (byte[]) giftCache.get(url);
        }
        // The cache file is named by the MD5 hex of the URL, which is the same file the download
        // below writes.
        File data = new File(ServerUrls.cacheDir, Util.md5Hex(url));
        if (data.exists()) {
            try {
                InputStream is = new BufferedInputStream(new FileInputStream(data));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int read = 0;
                byte[] buf = new byte[256];
                // read returns -1 at end of stream; a zero-byte file yields an empty array, which
                // is cached and returned.
                while ((read = is.read(buf)) > -1) {
                    baos.write(buf, 0, read);
                }
                baos.flush();
                byte[] dat = baos.toByteArray();
                giftCache.put(url, dat);
                is.close();
                baos.close();
                return dat;
            } catch (FileNotFoundException ignore) {
                ignore.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Offline calls return null with no retry scheduled.
        if (Util.isNetworkConnected(context))
            ServerStub.executor.execute(new Runnable() {

                @Override
                public void run() {
                    giftCache.put(url, null);
                    try {
                        byte[] dat = BinaryDownloader.fetchBinary(url);
                        if (dat != null && dat.length > 0) {
                            giftCache.put(url, dat);
                            FileOutputStream fos = new FileOutputStream(data);
                            fos.write(dat);
                            fos.close();
                            listener.onUpdate(0, null);
                        }
                    } catch (Exception e) {
                        LogUtil.logErrorWithException("IMWrap",
                                "ERROR in fetchGift", e);
                    } finally {
                        // Removes the null marker when no bytes were stored (empty, failed or
                        // thrown), so a later call can try again; the listener is not called then.
                        if (giftCache.get(url) == null) {
                            giftCache.remove(url);
                        }
                    }
                }
            });
        return null;
    }

    /**
     * Returns false without starting anything for an empty id, an id already downloading, or no
     * network; otherwise it starts the download and returns true. The bytes go to a cache file
     * named by hiNo itself, and the listener gets 0 with hiNo, or 195.
     */
    public boolean fetchUserIcon(Context context, final String hiNo, final UpdateListener listener) {
        if (hiNo == null || hiNo.length() == 0) {
            return false;
        }

        if (ServerStub.downloadingPaths.contains(hiNo)) {
            return false;
        }

        if (!Util.isNetworkConnected(context)) {
            return false;
        }

        ServerStub.executor.execute(new Runnable() {

            @Override
            public void run() {
                // The id is marked as downloading only when the task runs, not when it is queued.
                ServerStub.downloadingPaths.add(hiNo);
                try {
                    byte[] iconBytes = BinaryDownloader.fetchBinary(hiNo);
                    if (iconBytes == null || iconBytes.length <= 0) {
                        LogUtil.logError("IMWrap",
                                "ERROR in get data is null!!!");
                        ServerStub.downloadingPaths.remove(hiNo);
                        try {
                            listener.onUpdate(195,
                                    null);
                        } catch (Exception e1) {
                        }
                        return;
                    }
                    // The file is created if missing and then overwritten with the new bytes.
                    File file = new File(ServerUrls.cacheDir, hiNo);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    OutputStream os = new BufferedOutputStream(
                            new FileOutputStream(file));

                    os.write(iconBytes);
                    os.close();
                    try {
                        listener.onUpdate(0, hiNo);
                    } catch (Exception e1) {
                    }

                } catch (Exception e) {
                    try {
                        listener.onUpdate(195,
                                null);
                    } catch (Exception e1) {
                    }
                    LogUtil.logErrorWithException("IMWrap",
                            "ERROR in _fetchUserIcon", e);
                }
                // Reached after success and after the catch; the early return above removes the id
                // on its own path.
                ServerStub.downloadingPaths.remove(hiNo);
            }
        });
        return true;
    }

    /**
     * Downloads url into the cache dir under its MD5 hex name, one download at a time per URL. The
     * listener hears only success, with that file name, and nothing on failure, when offline or
     * when the call is skipped.
     */
    public void fetchImage(Context context, final String url, final UpdateListener listener) {
        if (url == null || url.length() == 0) {
            return;
        }
        if (!Util.isNetworkConnected(context)) {
            return;
        }

        if (pendingDownloads.contains(url)) {

            return;
        }
        // Marked before queueing, so any call between now and completion returns early.
        pendingDownloads.add(url);
        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    String fileName = Util.md5Hex(url);
                    if (BinaryDownloader.downloadFileByUrl(ServerUrls.cacheDir, fileName, url)) {
                        listener.onUpdate(0, fileName);
                    }
                } catch (Exception e) {
                    LogUtil.logException("IMWrap", e);

                } finally {
                    pendingDownloads.remove(url);
                }
            }
        });
    }

    /**
     * Same as fetchImage but with a caller-chosen file name. Duplicates are still detected by URL,
     * so two names for one URL cannot download at the same time.
     */
    public void fetchImageAs(Context context, final String url, final String fileName, final UpdateListener listener) {
        if (url == null || url.length() == 0) {
            return;
        }
        if (!Util.isNetworkConnected(context)) {
            return;
        }
        if (pendingDownloads.contains(url)) {
            return;
        }
        pendingDownloads.add(url);
        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    if (BinaryDownloader.downloadFileByUrl(ServerUrls.cacheDir, fileName, url)) {
                        listener.onUpdate(0, fileName);
                    }
                } catch (Exception e) {
                    LogUtil.logException("IMWrap", e);

                } finally {
                    pendingDownloads.remove(url);
                }
            }
        });
    }


    public Buddy getBuddyCached(ContentResolver contentResolver, String hiNo) {
        try {

            // Checks the in-memory userCache first, then falls back to ServerStub.getUserCached
            // with true; it returns null on error.
            if (ServerStub.userCache.containsKey(hiNo)) {
                return (Buddy) ServerStub.userCache.get(hiNo);
            } else {
                return ServerStub.getUserCached(contentResolver, hiNo, true);
            }
        } catch (Exception e) {
            LogUtil.logErrorWithException("IMWrap",
                    "ERROR in getBuddyByHiNoW", e);
        }
        return null;
    }

    public Buddy getSelfBuddy() {
        return ServerStub.currentUser;
    }



    public void deleteAccount(final Context context, final TaskCallback.TaskCallbackStub callback, final String uid) {
        // Without login or network, ServerStub.notifyRequestFailed handles the callback.
        if (ServerStub.isConnected() && Util.isNetworkConnected(context)) {
            ServerStub.executor.execute(new Runnable() {
                @Override
                public void run() {
                    DeleteAccountRequest request = new DeleteAccountRequest(context, ServerStub.sessionToken, uid);
                    int code = request.execute();

                    String msg = null;
                    // Codes 0 and 195 both produce the done message; any other code gets the
                    // send-failed message. The callback receives the raw code either way.
                    if (code == 0) {
                        msg = context.getString(R.string.delete_account_done);
                    } else if (code == 195) {
                        msg = context.getString(R.string.delete_account_done);
                    } else {
                        msg = context.getString(R.string.msg_status_send_failed);
                    }
                    try {
                        callback.onTaskResult(code, msg);
                    } catch (Exception ignore) {
                    }
                }
            });
        } else {
            ServerStub.notifyRequestFailed(context, callback);
        }
    }

    /**
     * Fetches one id at once, skipping empty ids and ids already in pendingFetches. Only the first
     * returned Buddy is used. On a non-zero code or an empty result the callback is not called.
     */
    public void fetchBuddy(final Context context, final String id, final ActionListener callback) {
        if (id == null || id.length() == 0)
            return;
        if (pendingFetches.contains(id))
            return;
        pendingFetches.add(id);
        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HashSet<String> hiNoList = new HashSet<String>();
                    hiNoList.add(id);
                    PagedRequest pagedRequest = new BatchUserRequest(hiNoList);
                    int resCode = pagedRequest.execute();
                    if (resCode == 0) {
                        ArrayList<Buddy> buddyList = pagedRequest.getItems();
                        Iterator<Buddy> iterator = buddyList.iterator();
                        if (iterator.hasNext()) {
                            Buddy buddy = iterator.next();

                            ServerStub.userCache.put(buddy.getBuddyId(), buddy);
                            ChatDataHelper.refreshBuddy(context.getContentResolver(), buddy);
                            ChatDataHelper.refreshRecentEntry(context, buddy, -1, System.currentTimeMillis());
                            try {
                                if (callback != null) {
                                    callback.onResult(0, buddy);
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.logException("IMWrap", e);
                } finally {
                    // Released in finally whether the fetch succeeds, fails or throws, so the id
                    // can be fetched again.
                    pendingFetches.remove(id);
                }
            }
        });
    }

    /**
     * Created lazily by queueBuddyFetch and bound to the looper of the thread that first calls it.
     */
    private Handler messageHandler;
    public ArrayList buddyCache = null;
    public ArrayList groupCache = null;
    private boolean[] flags = {false, false, false};

    /**
     * Debounces buddy lookups: each new id restarts a 300 ms timer, and when it fires, every
     * pending id is fetched in one batch by fetchBuddiesByHiNo. The callback is registered before
     * the checks, so the next batch notifies it even if this id is ignored or already pending.
     */
    public synchronized void queueBuddyFetch(Activity context, String id, ActionListener callback) {
        if (id == null || id.length() == 0)
            return;

        // The key is the activity's class simple name, so two instances of the same activity class
        // share one slot.
        String key=context.getClass().getSimpleName();
        callbacksByActivity.put(key, callback);

        // Ignored ids still register the callback above, but they never start a fetch.
        if (ignoredIds.contains(id))
            return;
        // add returns false for an id already pending, which neither re-arms the timer nor
        // duplicates the id.
        if (pendingFetches.add(id)) {
            IMWrapper mgr = this;
            // The batch uses the application context rather than the activity.
            final Context appContext = context.getApplicationContext();
            // batch the queued ids and fetch them together after a short delay
            if (messageHandler == null) {
                messageHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Example: ids a, b and c queued 100 ms apart reset the timer each time,
                        // so one batch of three goes out about 300 ms after c.
                        if (msg.what == 0x7ae) {
                            // Snapshot, then clear, so ids queued during the batch start a new
                            // timer cycle.
                            ArrayList<String> temp = new ArrayList<String>(pendingFetches);
                            pendingFetches.clear();
                            if (temp.size() > 0) {
                                mgr.fetchBuddiesByHiNo(appContext, temp);
                            }
                        }
                    }
                };
                messageHandler.sendEmptyMessageDelayed(0x7ae, 300);
            } else {
                messageHandler.removeMessages(0x7ae);
                messageHandler.sendEmptyMessageDelayed(0x7ae, 300);
            }
        }

    }

    /**
     * Counts unread from group seq values.
     */
    public int countUnread(Context context, String groupId) {
        List eventList = ServerStub.eventList;
        if (eventList == null) {
            // The saved list is read but not assigned to eventList, so each call reads storage
            // again until eventList is filled elsewhere.
            eventList = OptionStore.loadMyGroupList(context);
            if (eventList == null) {
                return 0;
            }
        }
        // With a group id, returns that group's seq, or 0 if it is missing.
        if (groupId != null) {
            for (Group event1 : (List<Group>) eventList) {
                if (event1.getGroupId().equals(groupId)) {
                    return event1.getSeq();
                }
            }
            return 0;
        } else {
            // With a null id, returns the sum of all seqs; for example, groups with 2, 0 and 5
            // give 7.
            int count = 0;
            for (Group event1 : (List<Group>) eventList) {
                count += event1.getSeq();
            }
            return count;
        }
    }


    /**
     * Searches the joined groups in memory, then the profile cache in sessionMap, and the saved
     * group list only if both miss. Returns null if none has the id.
     */
    public Group findGroup(Context base, String groupId) {
        List grpList = ServerStub.eventList;
        if (grpList != null) {
            for (Group grp : (List<Group>) grpList) {
                if (grp.getGroupId().equals(groupId)) {
                    return grp;
                }
            }
        }
        Group group = (Group) ServerStub.sessionMap.get(groupId);
        if (group == null) {
            grpList = OptionStore.loadMyGroupList(base);
            group = null;
            if (grpList != null && grpList.size() != 0) {
                for (Object aGrpList : grpList) {
                    Group grp = (Group) aGrpList;
                    if (grp.getGroupId().equals(groupId)) {
                        group = grp;
                        break;
                    }
                }
            }
        }
        return group;
    }
}
