/*
 * Logs the user in and keeps the ServerStub session state for the app as a single shared instance.
 * login() uses the inherited needsLogin flag as an in-flight guard and checks the network. When
 * the server is not connected, it queues doLogin on the executor; otherwise it reconnects the
 * event socket if needed and reports the current token. doLogin blocks on a LoginReq and maps
 * failure codes to broadcasts and callbacks. On success it copies response fields into inherited
 * state, persists session and user data through OptionStore, connects events and runs pending
 * tasks. disconnect clears the instance, and the next getInstance builds a new one and registers
 * it with IMWrapper.
 */
package app.match;

import android.content.Context;
import android.content.Intent;

import app.chat.EventHandlerBase;
import app.chat.NotificationHelper;
import app.chat.OptionStore;
import app.chat.ServerUrls;

import app.request.BaseRequest;
import app.request.EventListRequest;

import app.request3.LoginReq;

import app.util.LogUtil;
import app.util.Util;

import callback.UpdateListener;

import chat.model.Buddy;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.WsEventManager;

import java.util.HashMap;

import live.hala.R;
import live.hala.Tracking;

public class LoginManager extends ServerStub {
    private static LoginManager instance;
    private final Context appContext;

    /**
     * Raw map that ContactSync.sendRequest reads to translate recipient ids for request types
     * other than 1, 3 and 4.
     */
    public static final HashMap codeMap = new HashMap();

    /**
     * Private, so instances come only from getInstance. It sets up notification settings and
     * creates the two directories named in ServerUrls before publishing itself as the instance.
     */
    private LoginManager(Context context) {
        super(context);
        appContext = context;
        NotificationHelper.initSettings(context);
        Util.createDirIfNeeded(ServerUrls.unusedA);
        Util.createDirIfNeeded(ServerUrls.unusedB);
        instance = this;
    }

    /**
     * The context from the call that creates the instance is kept as appContext; contexts passed
     * in later calls are ignored until disconnect clears the instance.
     */
    public static LoginManager getInstance(Context context) {
        if (null == instance) {
            instance = new LoginManager(context);
            // After a disconnect the new instance is the service that IMWrapper talks to.
            IMWrapper.getInstance().setService(instance);
        }
        return instance;
    }

    /**
     * The stored user name; ContactSync compares it with normalized numbers to leave the user's
     * own number out of grouped contacts.
     */
    public static String getAccountKey(Context context) {
        return OptionStore.getUserName(context);
    }

    /**
     * Runs on the executor. A null platform selects the plain LoginReq constructor; otherwise the
     * variant carrying platform and pwd is used. ret is optional, and its exceptions are always
     * swallowed.
     */
    private void doLogin(final String platform, final Context context,
                         final String accountName, final String password, final String user,
                         final boolean setOn,
                         final String pwd,
                         final UpdateListener ret,
                         final boolean pingPong,
                         boolean needDeviceKey) {
        LogUtil.logInfo("StubX", "loginSocial......");
        LoginReq req;
        if (platform == null) {
            req = new LoginReq(context, accountName, password, user, setOn);
        } else {
            req = new LoginReq(context, accountName, password, user, platform, pwd, setOn);
        }

        int errorCode = 0;

        errorCode = req.executeWithMode(8000);

        // 444 broadcasts code 122 with the account-deleted text and returns at once. 160 clears
        // needsLogin and passes the code to ret. 119 wipes OptionStore data, broadcasts 126 and
        // passes the code to ret. Any other code clears the session, runs handleError and reports
        // to ret.
        if (errorCode != 0) {
            if (errorCode == 444) {
                messageHandler.broadcastErrorCode(122, appContext.getString(R.string.account_deleted));
                return;
            } else if (errorCode == 160) {
                // kick off
                needsLogin = false;
                if (ret != null) {
                    try {
                        ret.onUpdate(errorCode, null);
                    } catch (Exception ignored) {
                    }
                }
                return;
            } else if (errorCode == 119) {
                OptionStore.clearData(appContext);
                messageHandler.broadcastErrorCode(126, appContext.getString(R.string.verification_failed));
                if (ret != null) {
                    try {
                        ret.onUpdate(errorCode, null);
                    } catch (Exception ignored) {
                    }
                }

                needsLogin = false;
                return;
            } else {
                BaseRequest.updateSession(appContext, null, 0);
                needsLogin = false;

                handleError(errorCode);
                if (ret != null) {
                    try {
                        ret.onUpdate(errorCode, null);
                    } catch (Exception ignored) {
                    }
                }
                return;
            }
        }
        if (errorCode == 0) {
            // success
            statusFlags = req.getUserType();
            // if code is banned
            if (Buddy.hasBannedFlag(statusFlags)) {
                messageHandler.broadcastErrorCode(405, appContext.getString(R.string.sys_msg_account_suspended, Util.getSupportEmail()));
                return;
            }

            lastSentTime = req.json.optLong("low", 0);
            req.decryptAndSaveKey(appContext);

            long lastEventId = req.getLastEventId();

            // Only a positive id replaces the event timestamps, so 0 leaves EventListRequest,
            // WsEventManager and lastEventTime unchanged.
            if (lastEventId > 0) {
                EventListRequest.setLastTimestamp(lastEventId);
                WsEventManager.setLastTimestamp(lastEventId);
                lastEventTime = lastEventId;
            }

            String sid = req.getSid();
            syncVersion = req.getScores();
            ChatDataHelper.setVipExpire(appContext, req.json.optLong("vip", 0));
            retryCount = req.getRetryCount();
            useWebSocket = req.isWebSocketEnabled();
            eventsIp = req.getFetchEventsUrl();
            websocketIp = req.getFetchEventsHost();

            long serverTime = req.getTimeStampOffset();
            // The session id and server time offset are stored together in BaseRequest, which
            // later requests use.
            BaseRequest.updateSession(appContext, sid, serverTime);
            LogUtil.logInfo("StubX", "login succeed!");
            // Failures inside this block, such as a missing "hob" key making getString throw, are
            // logged, and the login continues with the remaining steps.
            try {
                // save location
                final boolean hasLocation = req.hasImage();

                if (hasLocation) {
                    lastMessageText = req.getIconLink();
                    lastSenderId = req.json.optString("i", "");
                    OptionStore.saveLocation(appContext, lastMessageText, lastSenderId);
                }

                // isLoggedIn is true only when the new sid equals the stored one; a different sid
                // is saved for the next comparison.
                isLoggedIn = OptionStore.isSameSessionId(appContext, sid);
                if (!isLoggedIn) {
                    OptionStore.saveSessionId(appContext, sid);
                }

                final String hiNo = req.getMyHiNo();
                // The status flags are stored only for pingPong logins; other logins store -1.
                OptionStore.saveUserInfo(appContext, hiNo, pingPong ? statusFlags : -1);
                deviceId = hiNo;

                lastImagePath = req.json.getString("hob");

                String rtcHost = req.json.optString(
                        "rtc", "");
                // A non-empty "rtc" host replaces strategyUrl with an https URL; an absent or
                // empty value keeps the current one.
                if (rtcHost != null && rtcHost.length() > 0) {
                    ServerUrls.strategyUrl = "https://" + rtcHost;
                }

            } catch (Exception e) {
                LogUtil.logError("StubX", "ERROR login!!");
                e.printStackTrace();
            }

            fetchUrl = req.getFetchUrl();

            try {
                if (req.json.has("sm")) {
                    lastAccountId = req.json.getString("sm");
                }
                if (req.json.has("c")) {
                    lastRecipientId = req.json.getString("c");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // ret receives the success callback with the session id only when the response carries
            // one; without it, ret is not called on success.
            String sessionId = req.getSessionId();
            if (sessionId != null) {
                sessionToken = sessionId;
                OptionStore.saveCurrentId(appContext, sessionId);
                Tracking.initUserTables(appContext, sessionId);
                sendFailures = req.getGender();

                if (ret != null) {
                    try {
                        ret.onUpdate(0, sessionId);
                    } catch (Exception ignored) {
                    }
                }
            }
            // needDeviceKey was fixed in login from whether deviceKey was null, so the first
            // successful login fills it and later ones keep it.
            if (needDeviceKey) {
                deviceKey = req.getSessionId();
            }
            // Reset before connectEvents so the event connection starts from a cleared loop state.
            inEventLoop = false;

            connectEvents();

            // pingPong logins also send an in-app broadcast, limited to the app package, that
            // carries the response's public key.
            if (pingPong) {
                Intent intent = new Intent("aha.lacd");
                intent.putExtra("live.aha.dt", req.getPublicKey());
                intent.setPackage("live.hala");
                appContext.sendBroadcast(intent);
            }
            Buddy.syncAliases(context);
            runPendingTasks();
        } else {
            BaseRequest.updateSession(appContext, null, 0);
            needsLogin = false;
            handleError(errorCode);
        }
        // Cleared last so that a new login call is accepted only after this attempt has finished.
        needsLogin = false;
    }

    /**
     * Clearing the instance after super.disconnect makes the next getInstance build a fresh
     * LoginManager and hand it to IMWrapper.
     */
    @Override
    public void disconnect(boolean includeNetwork) {
        super.disconnect(includeNetwork);
        instance = null;
    }

    /**
     * Duplicate calls while a login is pending return without calling ret, as does a failed
     * network check. When already connected, ret gets code 0 and the current sessionToken right
     * away.
     */
    public void login(final Context mContext, final String accountName, final String password,
                      final String user,
                      final String platform,
                      final String pwd,
                      final boolean pingPong,
                      final boolean setOn,
                      final UpdateListener ret) {
        if (needsLogin) {
            LogUtil.logInfo("StubX", "duplicate login!! Return!!!!!!");
            // probably login is going on
            return;
        }
        needsLogin = true;
        if (!checkNetwork()) {
            needsLogin = false;
            return;
        }
        if (!isConnected()) {
            final boolean needDeviceKey = (null == deviceKey);
            executor.execute(() -> doLogin(platform, mContext, accountName, password,
                    user, setOn, pwd, ret, pingPong, needDeviceKey));
        } else {
            needsLogin = false;
            if (useWebSocket) {
                // With WebSocket events on, a socket that is closed or not ready is marked not
                // ready and reconnected before ret is told.
                if (socketClient != null
                        && (socketClient.isClosed() || !socketClient.isReady())) {
                    socketClient.setReady(false);
                    connectEvents();
                }
            }
            if (ret != null) {
                try {
                    ret.onUpdate(0, sessionToken);
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    protected EventHandlerBase createEventHandler(Context context) {
        return new AhaMessageHandler(context, this, messageHandler);
    }

}
