/*
 * Keeps the chat client's session and user state, mostly in static fields, and sends text
 * messages, stamps and pictures on the shared executor pool. Each outcome is written to the local
 * message store through ChatDataHelper. A session exists while BaseRequest.sessionId is non-null;
 * work asked for without one is queued as FetchCallback pending tasks, which runPendingTasks later
 * hands to the executor. Send results go through handleSendError and handleResultCode: 0 marks the
 * message and broadcasts, any other code sets status 4, and 44 or 101 also drop the session.
 * Events arrive through the websocket client or the polling loop in fetchEventsLoop.
 */
package com.velbetro.sayhi;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;

import app.chat.ChatEventListener;
import app.chat.EventHandlerBase;
import app.chat.MessageParser;
import app.chat.OptionStore;

import app.request.BinaryDownloader;
import app.request.BaseRequest;
import app.request.EventListRequest;
import app.request.KeyLanguageRequest;
import app.request.SendMessageRequest;
import app.request.StampRequest;
import app.request.TranslateRequest;
import app.request.UploadPhotoRequest;

import callback.FetchCallback;
import callback.UpdateListener;

import chat.model.Buddy;
import chat.model.ImageCache;

import com.melrabex.chatroulette.structs.Group;
import com.melrabex.chatroulette.structs.MyProfile;

import app.util.ContactsSync;
import app.util.GcmRegistry;
import app.util.LogUtil;
import app.util.RegionConfig;
import app.util.Util;

import live.hala.R;
import live.hala.Tracking;

import service.IChatService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;

/**
 * Passes itself as the callback to the application's loadAds in onUpdateResult, login and
 * sendMessage. The overridden methods serve the IChatService interface.
 */
public abstract class ServerStub extends IChatService.Stub implements app.callback.AdCallback {

    public static final HashMap cacheMap = new HashMap();

    /**
     * Sent with stamp and resend requests. It is emptied by clearSession and by result code 126.
     */
    public static String sessionToken = "";
    /**
     * Each successful poll replaces it with that request's getFetchUrl, so the next
     * EventListRequest is built with the URL the previous one returned.
     */
    protected static String fetchUrl = "";

    public static int pageCount;

    /**
     * Written together with lastEventTime by updateEventIndex, which accepts only newer events.
     * setEventIndex writes it alone, as sendStamp does with a request's points.
     */
    private static int eventIndex;
    public static long lastEventTime;

    public static long syncVersion;

    /**
     * Its buddy id is the recipient id used by sendPic and resend. Disconnect sets it to null,
     * after which getCurrentUserId returns an empty string.
     */
    public static Buddy currentUser;
    public static Group currentGroup;
    public static MyProfile myProfile;
    public static long statusFlags;
    public static String deviceId;

    public static String lastError = "";

    /**
     * Static, yet every constructor sets it, so the static helpers broadcast through the listener
     * of the most recently created stub.
     */
    public static ChatEventListener messageHandler;

    /**
     * Shared worker pool from ChatDataHelper. The sends, downloads and pending tasks in this class
     * are run on it.
     */
    public static final ExecutorService executor = ChatDataHelper.workerPool;

    public static final ConcurrentHashMap userCache
            = new ConcurrentHashMap();   // user ID to Buddy Map

    public static String lastMessageText = "";
    public static String lastSenderId = "";
    public static String lastRecipientId = "";
    public static String lastImagePath = "";

    /**
     * FetchCallbacks queued while there is no session. runPendingTasks runs and clears them, and
     * clearSession drops them unrun.
     */
    private static final ArrayList pendingTasks = new ArrayList();

    public static String lastAccountId = "";

    public static List eventList = null;

    public static final HashMap sessionMap = new HashMap();

    public static String deviceKey = null;

    public static long lastSentTime;

    /**
     * Paired with lastCodeTime so that updateLastCode keeps only the code with the latest time.
     */
    private static int lastCode = 0;
    private static long lastCodeTime = 0;

    public static int retryCount;

    public static int sendFailures;

    /**
     * File names with a download in progress. fetchFile ignores a request whose name is already
     * here.
     */
    public static final HashSet downloadingPaths = new HashSet();

    public static int defaultStatus = -1;

    /**
     * Passed to each EventListRequest. When it is empty, fetchEventsLoop skips the request and
     * retries through the handler in 10 seconds.
     */
    protected String eventsIp = "";

    protected String websocketIp = "";

    public boolean isLoggedIn = false;

    protected boolean needsLogin = false;

    /**
     * Websocket client for incoming events.
     */
    protected final WsEventManager socketClient = new WsEventManager(this);

    /**
     * True while a polling loop runs. fetchEventsLoop returns at once if it is set, and
     * isReceivingEvents reports it when the websocket is not connected.
     */
    protected boolean inEventLoop = false;

    /**
     * Chooses the websocket client over polling in connectEvents and fetchEventsLoop. A poll that
     * finds it set ends its loop.
     */
    protected boolean useWebSocket = true;

    // increased on every polling loop start, older loops stop when they see a newer index
    private int loopIndex = 0;

    /**
     * Copied from defaultStatus when the stub is built, so later changes to defaultStatus do not
     * reach an existing stub's getVersion.
     */
    int version = defaultStatus;

    final Context context;
    final ServiceHandler handler;

    final EventHandlerBase eventHandler;
    private final ContentResolver resolver;

    public ServerStub(Context context) {
        messageHandler = new ChatEventListener(context);
        this.context = context;
        this.handler = new ServiceHandler(this);
        eventHandler = createEventHandler(context);
        resolver = context.getContentResolver();
        // The region check reports back to onUpdateResult, which calls loadAds when the check
        // returns 0 and there is no session.
        RegionConfig.checkRegion(context, this::onUpdateResult);
    }

    /**
     * Called from the base constructor, so an override runs before the subclass's own field
     * initializers and must not depend on them. The returned handler receives each polled event
     * batch.
     */
    protected abstract EventHandlerBase createEventHandler(Context context);

    /**
     * Reads the field once into a local so a concurrent change between the null check and
     * getBuddyId cannot break the test.
     */
    public static boolean isCurrentUser(String userId) {
        Buddy user = currentUser;
        return user != null && user.getBuddyId().equals(userId);
    }

    /**
     * Reports code 0 with no result. Exceptions from the callback are logged, so a pending-task
     * run goes on.
     */
    private static void notifySuccess(TaskCallback task) {
        try {
            task.onTaskResult(0, null);
        } catch (Exception ex) {
            LogUtil.logException("ServStub", ex);
        }
    }


    ChatEventListener getMessageHandler() {
        return messageHandler;
    }

    /**
     * Runs on the executor through sendMessageAsync. Both branches pass 20000 (0x4e20) to
     * executeWithMode; a preset user id only forces the notify flag to true. The code goes through
     * handleSendError before the callback, so the message row is updated first.
     */
    private void sendRequest(String userId, String text, String image, long timestamp, boolean notifyFriends, TaskCallback notify) {
        try {
            int r;
            if (Util.isPresetUserId(userId)) {
                r = new SendMessageRequest(context, userId, text, image, timestamp, true).executeWithMode(20000);
            } else {
                r = new SendMessageRequest(context, userId, text, image, timestamp, notifyFriends).executeWithMode(0x4e20);
            }
            boolean success = handleSendError(r, userId, timestamp);
            if (success && Util.isPresetUserId(userId)) {
                long now = System.currentTimeMillis();
                long diff = now - OptionStore.getSendTime(context);
                // After a successful send to a preset id, a support feedback system message is
                // added when the previous such send was over 43,200,000 ms (12 hours) ago. A send
                // 13 hours after the last one gets it; one 2 hours after does not. The send time
                // is saved either way.
                if (diff > 43_200_000L) { // 12 hours
                    messageHandler.sendSystemMessage(userId,
                            context.getString(R.string.support_msg_feedback), now);
                }
                OptionStore.saveSendTime(context, now);
            }
            // The raw request code is passed on even when handleSendError returned false.
            // Exceptions, including those from the callback, are only printed.
            if (notify != null) {
                notify.onTaskResult(r, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the executor from fetchFile. The name goes into downloadingPaths before the fetch
     * and comes out after the bytes are written. Only a successful write reaches the callback,
     * with code 0 and the file name as the result.
     */
    private static void downloadFile(String fileName,
                                     String cdn,
                                     String userId,
                                     TaskCallback result) {
        HashSet paths = downloadingPaths;
        paths.add(fileName);
        try {
            byte[] data = BinaryDownloader.fetchBinaryFromCdn(cdn, userId);
            // A null or empty download returns here without calling the callback.
            if (data != null && data.length > 0) {
                File file = new File(fileName);
                if (!file.exists()) {
                    // The FileOutputStream is opened without append, so it replaces any content an
                    // earlier download left in the file.
                    file.createNewFile();
                }
                final FileOutputStream fOut = new FileOutputStream(file);
                final OutputStream os = new BufferedOutputStream(fOut);
                os.write(data);
                os.close();
                LogUtil.logInfo("ServStub", "file for vid fin!!! fileName:" + fileName + " data length:" + data.length);
                paths.remove(fileName);
            } else {
                LogUtil.logError("ServStub", "ERROR in get data is null!!!");
                return;
            }
        } catch (Exception ex) {
            LogUtil.logErrorWithException("ServStub", "ERROR in _fetchUserIcon", ex);
            return;
        }
        try {
            result.onTaskResult(0, fileName);
        } catch (Exception unused) {
        }
    }

    /**
     * Handles the region-check result. On code 0 with no session, it clears needsLogin and calls
     * the application's loadAds with this stub; failures are printed.
     */
    private void onUpdateResult(int resultCode, Object discardResult) {
        try {
            if (resultCode == 0 && !isConnected()) {
                if (needsLogin) {
                    needsLogin = false;
                }
                ((Tracking) context.getApplicationContext()).loadAds(context, this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles the translation result for sendMessage. A translation is used only when the result
     * code is 0 and the text is non-empty and differs from the original. The stored message then
     * gets status 5 and the translated text, and the translation reaches sendRequest in its image
     * argument. In every other case the original goes out alone; for example, "hi" translated to
     * "hi" is sent without a translation.
     */
    private void onRelaunchResult(String text,
                                  String userId,
                                  long timestamp,
                                  boolean notify,
                                  TaskCallback callback,
                                  int tResultCode,
                                  Object tResultObj) {
        if (tResultCode == 0) {
            String translated = (String) tResultObj;
            if (translated != null && translated.length() > 0 && !translated.equals(text)) {
                ChatDataHelper.updateMessageWithText(resolver, userId, (short) 5, timestamp, translated);
                sendMessageAsync(userId, text, notify, timestamp, translated, callback);
            } else {
                sendMessageAsync(userId, text, notify, timestamp, null, callback);
            }
        } else {
            sendMessageAsync(userId, text, notify, timestamp, null, callback);
        }
    }

    /**
     * The stored registration id changes only when the server answers 0. A failed update keeps the
     * old id, so a later updateRegId with the same id tries again.
     */
    private static void updateRegIdOnServer(String regId, Context context) {
        LogUtil.logInfo("ServStub", "will update regid token to server!!");
        if (new KeyLanguageRequest(regId).execute() == 0) {
            GcmRegistry.storeRegistrationId(context, regId);
        }
    }

    private static void updateRegIdAfterLogin(String regId, Context context) {
        LogUtil.logInfo("ServStub", "will update regid token to server after login!!");
        if (new KeyLanguageRequest(regId).execute() == 0) {
            GcmRegistry.storeRegistrationId(context, regId);
        }
    }

    /**
     * Queued by updateRegId while there is no session. The pending task only hands the update to
     * the executor, so the request runs as its own executor task.
     */
    private static void scheduleRegIdUpdate(String regId, Context context) {
        executor.execute(() -> updateRegIdAfterLogin(regId, context));
    }

    /**
     * Always reports code 195. The message text depends on whether the device has a network
     * connection, and callback exceptions are ignored.
     */
    public static void notifyRequestFailed(Context context, TaskCallback callback) {
        try {
            callback.onTaskResult(195,
                    !Util.isNetworkConnected(context) ? context.getString(R.string.error_network_not_available)
                    : context.getString(R.string.error_try_later));
        } catch (Exception ex) {
        }
    }

    /**
     * Sets the buddy as the current user and refreshes its stored record through the content
     * resolver.
     */
    public static void setCurrentUser(Context context, Buddy buddy) {
        currentUser = buddy;
        ChatDataHelper.refreshBuddy(context.getContentResolver(), buddy);
    }

    /**
     * Keeps the code with the newest time. After (5, 100), a call with (7, 90) changes nothing,
     * while (7, 120) replaces it.
     */
    public static void updateLastCode(int code, long time) {
        if (time > lastCodeTime) {
            lastCodeTime = time;
            lastCode = code;
        }
    }

    /**
     * Uses the same rule as updateLastCode and returns whether the event was newer. Equal times
     * are rejected.
     */
    public static boolean updateEventIndex(int index, long eventTime) {
        if (eventTime > lastEventTime) {
            lastEventTime = eventTime;
            eventIndex = index;
            return true;
        }
        return false;
    }

    /**
     * Null or empty ids are logged and dropped, and an id equal to the stored one is skipped. With
     * a session the update runs now on the executor; otherwise it waits in the pending tasks until
     * runPendingTasks.
     */
    public static void updateRegId(Context context, String regId) {
        if (regId != null && regId.length() != 0) {
            if (regId.equals(GcmRegistry.getRegistrationId(context))) {
                LogUtil.logInfo("ServStub", "same regId!!! will return");
                return;
            }
            if (BaseRequest.sessionId != null) {
                executor.execute(() -> updateRegIdOnServer(regId, context));
            } else {
                addPendingTask(() -> scheduleRegIdUpdate(regId, context));
            }
            return;
        }
        LogUtil.logError("ServStub", "gcm reg id is null!!! return");
    }


    /**
     * These package-level bridges let ResendTask, ResendCallback and DeferredSendRunnable reach a
     * stub's private resolver and send methods.
     */
    static ContentResolver getResolver(ServerStub stub) {
        return stub.resolver;
    }

    static boolean handleSendResult(ServerStub stub, int resultCode, String userId, long timestamp) {
        return stub.handleSendError(resultCode, userId, timestamp);
    }

    static void doSendPic(ServerStub stub, String filePath, long timestamp, String userId, TaskCallback task) {
        stub.sendPicInThread(filePath, timestamp, userId, task);
    }

    static void setEventIndex(int eventIndex) {
        ServerStub.eventIndex = eventIndex;
    }

    /**
     * Codes 44 and 101 first drop the session through reconnect, so isConnected turns false for
     * later sends. Every code, including those two, is then recorded by handleResultCode, which
     * returns true on success.
     */
    private boolean handleSendError(final int resultCode, String userId, long timestamp) {
        try {
            if (resultCode == 44) {
                LogUtil.logInfo("ServStub", "send failed dead pid so reconnect");
                reconnect(null);
            } else if (resultCode == 101) {
                LogUtil.logInfo("ServStub", "send failed no user for pid");
                reconnect(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handleResultCode(context, resolver, resultCode, userId, timestamp);
    }

    /**
     * Records a send outcome for the message named by user id and timestamp. Only code 0 returns
     * true: it marks the message through markAcceptedAsRead and broadcasts an intent carrying the
     * user id. Codes 122 and 123 first broadcast a size or daily-limit error text, and every
     * non-zero code sets status 4. Exceptions are swallowed and give false.
     */
    public static boolean handleResultCode(Context context,
                                           ContentResolver resolver,
                                           int resultCode,
                                           String userId,
                                           long timestamp) {
        try {
            if (resultCode == 0) {
                ChatDataHelper.markAcceptedAsRead(resolver, userId, timestamp);
                Intent broadcastIntent = new Intent("aha.sdr");
                broadcastIntent.putExtra("live.aha.dt2", userId);
                context.sendBroadcast(broadcastIntent);
                return true;
            }
            if (resultCode == 122) {
                messageHandler.broadcastErrorCode(resultCode, context.getString(R.string.error_size_exceed));
                ChatDataHelper.updateMessageStatus(resolver, userId, (short) 4, timestamp);
            } else if (resultCode == 123) {
                messageHandler.broadcastErrorCode(resultCode, context.getString(R.string.error_daily_limit_reached));
                ChatDataHelper.updateMessageStatus(resolver, userId, (short) 4, timestamp);
            } else {
                ChatDataHelper.updateMessageStatus(resolver, userId, (short) 4, timestamp);
            }
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    /**
     * Looks in userCache first. On a miss, and only when queryDatabase is true, it loads the buddy
     * through ChatDataHelper and caches it under the buddy's own id. It returns null when neither
     * source has the buddy.
     */
    public static Buddy getUserCached(ContentResolver resolver, String userId, boolean queryDatabase) {
        ConcurrentHashMap cache = userCache;
        Buddy buddy = (Buddy) cache.get(userId);
        if (buddy != null) {
            return buddy;
        }
        if (queryDatabase && (buddy = ChatDataHelper.retrieveBuddy(resolver, userId)) != null) {
            cache.put(buddy.getBuddyId(), buddy);
            return buddy;
        }
        return null;
    }


    /**
     * The argument order shifts here: the translation becomes sendRequest's image argument and
     * recallFlag becomes its notifyFriends.
     */
    private void sendMessageAsync(String recipientId, String message, boolean recallFlag, long timestamp, String translatedMessage, TaskCallback callback) {
        executor.execute(() -> sendRequest(recipientId, message, translatedMessage, timestamp, recallFlag, callback));
    }

    /**
     * Uploads under the current user's id while results are recorded under recipientId. Any
     * exception is recorded as code 159, which handleResultCode turns into status 4, and the
     * callback is not called in that case.
     */
    private void sendPicInThread(String filePath, long timestamp, String recipientId, TaskCallback result) {
        try {
            UploadPhotoRequest uploadRequest = new UploadPhotoRequest(context, getCurrentUserId(), filePath, timestamp);
            int resultCode = uploadRequest.execute();
            handleSendError(resultCode, recipientId, timestamp);
            if (result != null) {
                result.onTaskResult(resultCode, null);
            }
        } catch (Exception ex) {
            LogUtil.logErrorWithException("ServStub", "ERROR in _sendPicInthread", ex);
            handleSendError(159, recipientId, timestamp);
        }
    }

    public static void cacheBitmap(String key, Bitmap bitmap) {
        ImageCache.putBitmap(key, bitmap);
    }

    /**
     * Adds a task that runs on the next runPendingTasks. Duplicates are kept, and each one runs.
     */
    public static void addPendingTask(FetchCallback callback) {
        pendingTasks.add(callback);
    }

    public static Bitmap getCachedBitmap(String key) {
        return ImageCache.getBitmap(key);
    }

    /**
     * Loads the JSON array stored under "haveME" in the "rxs" preferences into
     * ImageCache.pendingKeys, but only while that list is empty, so repeated calls do not add the
     * keys twice. A parse error is printed and keeps the keys read so far.
     */
    public static void loadHaveMeList(Context context) {
        try {
            if (ImageCache.pendingKeys.size() == 0) {
                String jsonStr = context.getSharedPreferences("rxs", Context.MODE_PRIVATE)
                        .getString("haveME", null);
                if (jsonStr != null) {
                    JSONArray jArr = new JSONArray(jsonStr);
                    int size = jArr.length();
                    for (int i = 0; i < size; i++) {
                        ImageCache.pendingKeys.add(jArr.getString(i));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public static void removeFromHaveMeCache(String userId) {
        ImageCache.removeBitmap(userId);

    }

    /**
     * A key present in userCache returns its value without reading the database. Otherwise
     * getUserCached queries the database for it.
     */
    public static Buddy getUserOrCached(Context context, String userId) {
        ConcurrentHashMap cache = userCache;
        if (cache.containsKey(userId)) {
            return (Buddy) cache.get(userId);
        }
        return getUserCached(context.getContentResolver(), userId, true);
    }

    public static int getLastCode() {
        return lastCode;
    }

    public static int getPageCount() {
        return ServerStub.pageCount;
    }

    public static int getEventIndex() {
        return eventIndex;
    }

    /**
     * A session exists exactly while BaseRequest.sessionId is non-null. reconnect, disconnect and
     * clearSession set it to null.
     */
    public static boolean isConnected() {
        return BaseRequest.sessionId != null;
    }

    public static boolean isCurrentGroup(String groupId) {
        return currentGroup != null && currentGroup.getGroupId().equals(groupId);
    }

    /**
     * Without network, or without a session, only an error is broadcast and the callback is not
     * called. Otherwise a worker checks the stamp id, and one MessageParser cannot place in a
     * bucket gets code 888. Only mode 0 sends; other modes end without a send or a callback.
     */
    @Override
    public void sendStamp(final String userId, final String stampId, int mode, boolean recallFlag, boolean notifyFriends, TaskCallback callback) {
        if (!checkNetwork()) {
            messageHandler.broadcastErrorRes(R.string.error_network_not_available);
        } else if (isConnected()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (MessageParser.parseStampBucket(stampId) == null) {
                        if (callback != null) {
                            try {
                                callback.onTaskResult(888, null);
                            } catch (Exception ex) {
                                //ignore
                            }
                        }
                        return;
                    }

                    if (mode == 0) {
                        // The row is inserted first, and its returned id serves as the message
                        // timestamp for every later status update.
                        long rid = ChatDataHelper.insertSentMessage(getResolver(ServerStub.this), userId, stampId);
                        StampRequest req = new StampRequest(context, userId, sessionToken, MessageParser.stripCodePrefix(stampId) + "_8efb080a92149c30b927931e46d2a7f81fda86b1", rid, recallFlag, notifyFriends);
                        int r = req.execute();
                        // Code 555 sets status 4, broadcasts the long under "d" as the error text,
                        // and returns without calling back. If reading that value fails, the
                        // callback still gets 555.
                        if (r == 555) {
                            try {
                                ChatDataHelper.updateMessageStatus(getResolver(ServerStub.this), userId, (short) 4, rid);
                                long samePostTime = req.json.getLong("d");
                                IMWrapper.getBuddyByHiNo(context, userId);
                                String errMsg = samePostTime + "";
                                messageHandler.broadcastErrorCode(r, errMsg);
                                return;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (handleSendResult(ServerStub.this, r, userId, rid)) {
                            int eventIndex = req.getPoints();
                            if (eventIndex > -1) {
                                setEventIndex(eventIndex);
                            }
                        }
                        if (callback != null) {
                            try {
                                callback.onTaskResult(r, stampId);
                            } catch (Exception ex) {
                                //ignore
                            }
                        }
                    }
                }
            });
        } else {
            messageHandler.broadcastErrorRes(R.string.error_try_later);
        }
    }

    public boolean isNetworkConnected() {
        return Util.isNetworkConnected(context);
    }

    /**
     * Logs in again with the stored account, the same login the region check starts. A null
     * context uses the service's own.
     */
    public void login(Context ctx) {
        ((Tracking) context.getApplicationContext()).loadAds(ctx == null ? context : ctx, this);
    }

    /**
     * Polls events with Comet in place of the websocket: handler message 1 runs the event loop.
     */
    public void startCometFetching() {
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    public void setLoggedIn(boolean loggedIn) {
        isLoggedIn = loggedIn;
    }

    /**
     * Clears the session and current user before stopping the socket. An error while stopping is
     * ignored.
     */
    @Override
    public void disconnect(boolean notifyIfApp) {
        BaseRequest.sessionId = null;
        currentUser = null;
        try {
            socketClient.stop();
            LogUtil.logInfo("ServStub", "socket closed!!");
        } catch (Exception ex) {
        }
    }

    /**
     * Inserts the picture message first, so it exists whatever happens next. With no network the
     * message gets status 4 and the callback is not called. Without a session the upload is queued
     * as a DeferredSendTask and runs with the pending tasks.
     */
    @Override
    public void sendPic(String picPath, TaskCallback callback) {
        final String recipientId = getCurrentUserId();
        final long timestamp = ChatDataHelper.insertSentMessage(resolver, recipientId, MessageParser.buildPicUrl(picPath));
        if (!checkNetwork()) {
            ChatDataHelper.updateMessageStatus(resolver, recipientId, (short) 4,
                    timestamp);
        } else if (isConnected()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    doSendPic(ServerStub.this, picPath, timestamp, recipientId, callback);
                }
            });
        } else {
            addPendingTask(new DeferredSendTask(this, picPath, timestamp, recipientId, callback));
        }
    }

    /**
     * Drops queued tasks unrun, along with the token, user cache, session id and bitmap cache. The
     * current user stays set.
     */
    @Override
    public void clearSession() {
        pendingTasks.clear();
        sessionToken = "";
        userCache.clear();
        BaseRequest.sessionId = null;
        ImageCache.BITMAP_CACHE.evictAll();
    }

    @Override
    public int getVersion() {
        return version;
    }

    /**
     * Contacts are fetched when no buddy is stored, or when the stored sync key differs from the
     * type bits of syncVersion; in that second case recent records are deleted first. Otherwise
     * the have-me list is loaded. Events then start on the websocket or through handler message 1.
     */
    protected void connectEvents() {
        boolean shouldFetchContacts = (ChatDataHelper.getBuddyCount(context) == 0);
        int syncKey = MessageParser.extractTypeBits(ServerStub.syncVersion);
        int localKey = OptionStore.getSyncKey(context);
        if (!shouldFetchContacts && localKey != syncKey) {
            LogUtil.logInfo("ServStub", "shoudl fetch because of different counterKey!:saved:"
                    + OptionStore.getSyncKey(context) + " latest counter key:" + syncKey);
            ChatDataHelper.deleteRecentRecords(context, null);
            shouldFetchContacts = true;
        }
        LogUtil.logInfo("ServStub", "shouldFetch:" + shouldFetchContacts);
        if (shouldFetchContacts) {
            // The flag is true only when the stored sync key is -1. On result 0, bit 8 of
            // statusFlags sets calendar off to false; for example, flags 0x100 give (0x100 >> 8) &
            // 1 = 1.
            ContactsSync.getInstance().fetchContacts(context, localKey == -1, new UpdateListener() {
                @Override
                public void onUpdate(int resultCode, Object unused) {
                    if (resultCode == 0 && ((statusFlags >> 8) & 1L) == 1L) {
                        OptionStore.setCalendarOff(context, false);
                    }
                }
            });
        } else {
            loadHaveMeList(context);
        }

        if (useWebSocket) {
            socketClient.initAndStart(websocketIp);
        } else if (handler.hasMessages(1)) {
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);

        } else {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Null or empty names, names already downloading, and calls made without network return at
     * once, without calling the callback.
     */
    @Override
    public void fetchFile(String cdn, String userId, String fileName, TaskCallback callback) {
        if (fileName != null && fileName.length() != 0) {
            if (downloadingPaths.contains(fileName)) {
                return;
            }
            if (!Util.isNetworkConnected(context)) {
                return;
            }

            executor.execute(() -> downloadFile(fileName, cdn, userId, callback));
        }
    }

    /**
     * Broadcasts the no-network error itself, so callers only need to handle the false result.
     */
    public boolean checkNetwork() {
        if (!Util.isNetworkConnected(context)) {
            messageHandler.broadcastErrorRes(R.string.error_network_not_available);
            return false;
        }
        return true;
    }

    public boolean handleError(int resultCode) {
        return handleErrorWithNotify(resultCode, true);
    }

    /**
     * Returns true only for code 0. Codes 44, 101 and 129 drop the session through reconnect and
     * never broadcast. Codes 119 and 126 clear stored options, and 126 also empties sessionToken.
     * The rest broadcast an error text only when notify is true; for example, 122 with notify
     * false returns false silently.
     */
    public boolean handleErrorWithNotify(int resultCode, boolean notify) {
        if (resultCode == 0) {
            return true;
        }
        try {
            switch (resultCode) {
                case 44:
                    LogUtil.logInfo("ServStub", "dead pid so reconnect...");
                    reconnect(null);
                    break;
                case 101:
                    LogUtil.logInfo("ServStub", "no user for pid so reconnect!!!...");
                    reconnect(null);
                    break;
                case 102:
                    LogUtil.logError("ServStub", "ERROR no user for hino!");
                    if (notify) {
                        messageHandler.broadcastErrorCode(resultCode, "ERROR no user for hino");
                    }
                    break;
                case 103:
                    if (notify) {
                        messageHandler.broadcastErrorCode(resultCode, "ERROR not connected");
                    }
                    break;
                case 119:
                    LogUtil.logError("ServStub", "login verification failed!");
                    OptionStore.clearData(context);
                    if (notify) {
                        messageHandler.broadcastErrorCode(resultCode,
                                context.getString(R.string.verification_failed));
                    }
                    break;
                case 121:
                    if (notify) {
                        messageHandler.broadcastErrorCode(resultCode, "ERROR in");
                    }
                    break;
                case 122:
                    if (notify) {
                        messageHandler.broadcastErrorCode(resultCode, "ERROR max limit reached");
                    }
                    break;
                case 126:
                    LogUtil.logError("ServStub", "login differ hino by device will clear data!");
                    OptionStore.clearData(context);
                    sessionToken = "";
                    if (notify) {
                        messageHandler.broadcastErrorCode(resultCode, "Please relaunch app");
                    }
                    break;
                case 129:
                    LogUtil.logError("ServStub", "WRONG_FETCH_URL so reconnect...");
                    reconnect(null);
                    break;
                case 193:
                    if (notify) {
                        messageHandler.broadcastErrorCode(resultCode,
                                context.getString(R.string.error_wrong_captcha));
                    }
                    break;
                default:
                    if (notify) {
                        messageHandler.broadcastErrorCode(resultCode, "ERROR result code : " + resultCode);
                    }
                    break;
            }
            return false;
        } catch (Exception ex) {
            LogUtil.logException("ServStub", ex);
        }
        return false;
    }

    /**
     * The message row is inserted before any check, and its timestamp identifies it from then on.
     * With no network the message gets status 4 and the callback receives 195. With a session it
     * is sent now, after translation when translateLang is set. Without a session the send is
     * queued and the application's loadAds is called with this stub.
     */
    @Override
    public void sendMessage(final String recipientId,
                            final String message,
                            final boolean notifyFriends,
                            final String translateLang,
                            final TaskCallback callback) throws RemoteException {
        final long timestamp = ChatDataHelper.insertSentMessage(resolver, recipientId, message);
        if (!checkNetwork()) {
            ChatDataHelper.updateMessageStatus(resolver, recipientId, (short) 4,
                    timestamp);
            if (callback != null) {
                callback.onTaskResult(195, null);
            }
            return;
        }
        if (isConnected()) {
            if (translateLang == null || translateLang.length() == 0) {
                sendMessageAsync(recipientId, message, notifyFriends, timestamp, null, callback);
            } else {
                TranslateRequest.translate(context, translateLang, message, (code, res) -> onRelaunchResult(message, recipientId, timestamp,
                        notifyFriends, callback, code, res));
            }
        } else {
            addPendingTask(() -> fetchIconThenSend(translateLang, recipientId, message, notifyFriends, timestamp, callback));
            try {
                LogUtil.logInfo("ServStub", "will login secretly");
                ((Tracking) context.getApplicationContext()).loadAds(context, this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Pending-task form of the send: it makes the same translate-or-send choice as sendMessage,
     * decided when the task runs.
     */
    private void fetchIconThenSend(String translateLang, String userId, String message, boolean recallFlag, long timestamp, TaskCallback callback) {
        if (translateLang == null || translateLang.length() == 0) {
            sendMessageAsync(userId, message, recallFlag, timestamp, null, callback);
        } else {
            TranslateRequest.translate(context, translateLang, message, (code, result) -> onFetchResult(message, userId, timestamp, recallFlag, callback, code, result));
        }
    }

    /**
     * Makes the same decision as onRelaunchResult, for sends that were queued without a session.
     */
    private void onFetchResult(String text,
                               String userId,
                               long timestamp,
                               boolean notify,
                               TaskCallback callback,
                               int tResultCode,
                               Object tResultObj) {
        if (tResultCode == 0) {
            String translated = (String) tResultObj;
            if (translated != null && translated.length() > 0 && !translated.equals(text)) {
                ChatDataHelper.updateMessageWithText(resolver,
                        userId, (short) 5, timestamp, translated);
                sendMessageAsync(userId, text, notify, timestamp, translated, callback);
            } else {
                sendMessageAsync(userId, text, notify, timestamp, null, callback);
            }
        } else {
            sendMessageAsync(userId, text, notify, timestamp, null, callback);
        }
    }

    /**
     * Keeps events arriving. In websocket mode it only schedules a keep-alive, and only when the
     * socket is enabled and not connecting. Otherwise it polls while a session exists: each round
     * executes an EventListRequest, hands the events to the executor, then sleeps. On exit or
     * error it re-posts message 1 for 10 seconds later if the session survives.
     */
    void fetchEventsLoop(int sleepMillis) {
        try {
            if (inEventLoop) {
                LogUtil.logInfo("ServStub", "isAlreadyInEventLoop, will return");
                return;
            }
            if (useWebSocket) {
                LogUtil.logInfo("ServStub", "use websocket");
                if (socketClient != null) {
                    LogUtil.logInfo("ServStub", "should be connected:" + socketClient.isEnabled()
                            + " isConnecting():" + socketClient.isConnecting());
                    if (socketClient.isEnabled() && !socketClient.isConnecting()) {
                        socketClient.scheduleKeepAlive(sleepMillis);
                    }

                }
                return;
            }
            inEventLoop = true;
            // Each new loop takes a higher index. A loop whose index has fallen behind stops at
            // its next check, so an older loop gives way to the newer one.
            final int kindex = ++loopIndex;
            LogUtil.logInfo("ServStub", "will go to loop if connected. Connected:" + isConnected());
            EventListRequest fetch;
            int resultCode;
            while (isConnected()) {
                LogUtil.logInfo("ServStub", "into _fetchIncomingEventLoop!!!!!! kindex:" + kindex);
                if (kindex < loopIndex) {
                    LogUtil.logInfo("ServStub", "kindex < mKIndex!! will not continue the loop");
                    if (inEventLoop) {
                        return;
                    }
                    LogUtil.logInfo("ServStub", "is in event loop is false!!! break!!!");
                    break;
                }
                LogUtil.logInfo("ServStub", "mFetchEventsIP:" + eventsIp);
                // With no events address the loop stops. If it is still the current loop and
                // connected, it retries through message 1 after 10 seconds.
                if (eventsIp != null && eventsIp.length() > 0) {
                    fetch = new EventListRequest(fetchUrl, eventsIp);
                    LogUtil.logInfo("ServStub", "will fetch in _fetchIncomingEventLoop... fetchURL:" + fetchUrl);
                    resultCode = fetch.execute();
                } else {
                    LogUtil.logInfo("ServStub", "ERROR not fetch succeed mFetchEventsIP is empty!!");
                    if (kindex < loopIndex) {
                        LogUtil.logInfo("ServStub", "this is an oler fetchIncomingEvent thread, return!!!! kindex:" + kindex);
                        return;
                    }
                    inEventLoop = false;
                    if (!isConnected()) {
                        return;
                    }
                    handler.sendEmptyMessageDelayed(1, 10000L);
                    return;
                }
                // A failed poll ends this loop, and code 44 also drops the session. Any queued
                // message 1 is replaced by one due in 10 seconds.
                if (resultCode != 0) {
                    LogUtil.logInfo("ServStub", "ERROR not fetch succeed!!");
                    if (kindex < loopIndex) {
                        LogUtil.logInfo("ServStub", "this is an oler fetchIncomingEvent thread, return!!!! kindex:" + kindex);
                        return;
                    }
                    if (useWebSocket) {
                        return;
                    }
                    inEventLoop = false;
                    if (resultCode == 44) {
                        reconnect(null);
                    }
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 10000L);
                    return;
                }
                // If the session was lost or the websocket was switched on during the request, the
                // loop ends without rescheduling.
                if (isConnected() && !useWebSocket) {
                    fetchUrl = fetch.getFetchUrl();
                    List events = fetch.getItems();
                    // Batches of more than five events are deduplicated through a HashSet, which
                    // loses their order. The worker sorts them with WsEventManager.BY_TIME before
                    // handling them.
                    if (events.size() > 5) {
                        events = new ArrayList(new HashSet(events));
                    }
                    LogUtil.logInfo("ServStub", "got event list!! size:" + events.size());
                    final List eventList = events;
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Collections.sort(eventList, WsEventManager.BY_TIME);
                                eventHandler.handleEvents(eventList);
                            } catch (Exception ex) {
                                LogUtil.logErrorWithException("ServStub", "ERROR in _handleEvnetList!! eventListSize:" + eventList.size(), ex);
                            }
                        }
                    });
                    // The sleep grows by 256 ms per event, capped at 15000, plus 1000. For
                    // example, 10 events wait 2560 + 1000 = 3560 ms, and 60 events wait 15000 +
                    // 1000 = 16000 ms.
                    long sleep = (long) Math.min(events.size() << 8, 15000);
                    Thread.sleep(sleep + 1000);
                } else {
                    return;
                }
            }
            // Reached when the session is gone or the loop broke out after a newer one started.
            // Polling restarts in 10 seconds only while connected.
            inEventLoop = false;
            if (isConnected()) {
                handler.sendEmptyMessageDelayed(1, 10000L);
            }
        } catch (Exception ex) {
            LogUtil.logErrorWithException("ServStub", "ERROR in fetchEventsLoop()", ex);
            inEventLoop = false;
            if (isConnected()) {
                handler.sendEmptyMessageDelayed(1, 10000L);
            }
        }
    }

    /**
     * Hands each queued callback's onReady to the executor, with exceptions printed, then clears
     * the list, so each task runs once per call.
     */
    protected void runPendingTasks() {
        if (this.pendingTasks.size() > 0) {
            Iterator callbackIterator = this.pendingTasks.iterator();
            while (true) {
                if (!callbackIterator.hasNext()) {
                    break;
                }
                final FetchCallback callback = (FetchCallback) callbackIterator.next();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (callback != null) {
                                callback.onReady();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            this.pendingTasks.clear();
        }
    }

    /**
     * Uses the current user's id as the recipient. Without network the message gets status 4;
     * otherwise a ResendTask retries it on the executor, with notify passed as its includeHistory.
     */
    @Override
    public void resend(long timestamp, boolean notify) {
        String recipientId = getCurrentUserId();
        if (!checkNetwork()) {
            ChatDataHelper.updateMessageStatus(resolver, recipientId, (short) 4, timestamp);
            return;
        }
        executor.execute(new ResendTask(this, recipientId, timestamp, notify));
    }

    /**
     * Only clears the session and does not log in. A callback is queued to receive code 0 when the
     * pending tasks next run, which is how ResendCallback re-executes its request.
     */
    @Override
    public void reconnect(TaskCallback callback) {
        BaseRequest.setSessionId(null);
        if (callback != null) {
            addPendingTask(() -> notifySuccess(callback));
        }
    }

    public String getCurrentUserId() {
        return currentUser == null ? "" : currentUser.getBuddyId();
    }

    /**
     * True when the websocket is connected or a polling loop is active.
     */
    @Override
    public boolean isReceivingEvents() {
        if (socketClient.isConnected()) {
            return true;
        }
        return inEventLoop;
    }
}
