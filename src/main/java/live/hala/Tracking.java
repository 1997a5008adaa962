/*
 * Application class that prepares app-wide state before any screen runs: storage paths in
 * ServerUrls, per-user table names in the content providers, the IM service link, ad SDKs and the
 * ThemeProvider instance. It also keeps static foreground and in-call flags that other code sets
 * and reads. Other helpers choose the chat screen for a buddy, start a login, submit an entry
 * through ContactSync and map its result codes to toasts. initUserTables must run with the
 * signed-in id before provider queries, because the table names are read from those static fields.
 */
package live.hala;

import android.app.Activity;
import android.content.Context;

import androidx.multidex.MultiDexApplication;

import app.chat.ChatEventListener;
import app.chat.OptionStore;
import app.chat.ServerUrls;
import app.request.BaseRequest;
import app.request3.DeleteBuddyReq;
import app.theme.ThemeProvider;

import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.velbetro.sayhi.ChatActivity;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.TaskCallback;

import ads.InterstitialAdManager;

import chat.model.Buddy;
import chat.model.Event;

import callback.UpdateListener;

import java.io.File;

import live.aha.nprovider.BlockProvider;
import live.aha.nprovider.BuddyProvider;
import live.aha.nprovider.ChatProvider;
import live.aha.nprovider.MatchHistoryProvider;
import live.aha.nprovider.MobileNumberProvider;
import live.aha.nprovider.PhonebookProvider;
import live.aha.nprovider.RecentProvider;

import app.callback.AdCallback;

import app.util.Util;
import app.util.GcmRegistry;

import notesdb.NotesDatabaseHelper;

import app.match.ContactSync;
import app.match.LoginManager;
import app.match.AhaMessageHandler;

public class Tracking extends MultiDexApplication {

    /**
     * Plain static flags with no synchronisation; they hold only what setInForeground,
     * setInBackground, beginCall and endCall last wrote.
     */
    private static boolean inForeground;
    private static boolean inCall;

    public static void setInBackground() {
        inForeground = false;
    }

    public static int getDefaultLargeAvatar() {
        return R.drawable.avatar_unknown_default_large_hala;
    }

    public static int getDefaultAvatar() {
        return R.drawable.avatar_unknown_default_hala;
    }
    public static int getCallRingtone() {
        return R.raw.tone_calling_hala;
    }

    public static void setInForeground() {
        inForeground = true;
    }

    /**
     * Checks run in order: the fixed id "10004" first, then a valid id, then a system buddy;
     * anything else opens ChatActivity.
     */
    public static Class resolveChatActivity(Buddy buddy) {
        if (buddy.getBuddyId().equals("10004")) {
            return HalaAddRequestHistoryActivity.class;
        } else if(buddy.isValidId()) {
            return HalaChatOfficialActivity.class;
        } else if (buddy.isSystem()) {
            return HalaChatOfficialActivity.class;
        }
        return ChatActivity.class;
    }

    public static int getStatusBarIcon() {
        return R.drawable.statusbar_notif_hala;
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    public static boolean isInCall() {
        return inCall;
    }

    /**
     * Appends the user id to every per-user table name, for example "42" gives "block42",
     * "users42", "notes42" and "groups42".
     */
    public static void initUserTables(Context context, String currentId) {
        // The block table name serves as the marker: when it already carries this id, all names
        // are assumed current and nothing is reassigned or created.
        if (!BlockProvider.tableName.equals("block" + currentId)) {
            BlockProvider.tableName = "block" + currentId;
            BuddyProvider.tableName = "users" + currentId;
            ChatProvider.tableName = "notes" + currentId;
            ChatProvider.groupTable = "groups" + currentId;
            MatchHistoryProvider.tableName = "match" + currentId;
            PhonebookProvider.phonebookTable = "phonebook" + currentId;
            RecentProvider.recentTable = "recents" + currentId;
            MobileNumberProvider.mobileTable = "mobil" + currentId;
            final NotesDatabaseHelper helper = NotesDatabaseHelper.getInstance(context);
            // Tables are created only when the block table is missing in the database, so existing
            // user data is left in place.
            if (!helper.tableExists(context, BlockProvider.tableName)) {
                helper.createTables(helper.getReadableDatabase());
            }
        }
    }

    public static void beginCall() {
        Tracking.inCall = true;
    }

    public static void endCall() {
        Tracking.inCall = false;
    }

    /**
     * Ensures the LoginManager singleton exists, then hands the event to a new AhaMessageHandler
     * that reports to ServerStub.messageHandler; any exception is only logged.
     */
    public void signIn(final Context cx, final Event e) {
        try {
            LoginManager.getInstance(cx);
            final ChatEventListener callback = ServerStub.messageHandler;
            final AhaMessageHandler messageHandler = new AhaMessageHandler(this, null, callback);
            messageHandler.handleAhaMessage(cx, e);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The returned provider reads the uptime and session id at each call rather than copying them
     * now, so it reflects later logins.
     */
    private final static ThemeProvider createTimeProvider(final Context appContext) {
        return new ThemeProvider() {
            @Override
            public long getExpiryTime() {
                return IMWrapper.getUptime();
            }

            @Override
            public String getToken() {
                return BaseRequest.sessionId;
            }
        };
    }

    /**
     * Starts a background login with the stored user name, first name and registration id, but
     * only when not already connected and not on first launch; the callback argument is not used.
     */
    public void loadAds(Context cx, AdCallback callback) {
        if (ServerStub.isConnected()) {
            return;
        }
        if (OptionStore.isFirstLaunch(cx)) {
            return;
        }
        LoginManager.getInstance(cx).login(Tracking.this,
                OptionStore.getUserName(this), OptionStore.getFirstName(this),
                GcmRegistry.getRegistrationId(this), null, null, true, false, null);
    }

    /**
     * Submits g to ContactSync and turns the reply code into either the caller's callback (0) or a
     * toast.
     */
    public void uploadToGroup(Activity activity, String g, TaskCallback.TaskCallbackStub callback) {
        ContactSync.getInstance().submit(
                activity,
                g,
                3,
                null,
                new UpdateListener() {

                    @Override
                    public void onUpdate(int code, Object errorMessage) {
                        // Only code 0 reaches the callback; 19235 shows the network-unavailable
                        // message, 103 the not-connected message, and any other code "ERROR:" plus
                        // the code.
                        if (code == 0) {
                            try {
                                callback.onTaskResult(code, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (code == 121) {
                            //already in list
                            Util.showLongToast(activity,
                                    activity.getString(
                                            R.string.error_already_in_list_new));

                        } else if (code == 19235) {
                            Util.showLongToast(activity,
                                    activity.getString(R.string.error_network_not_available));
                        } else if (code == 103) {
                            Util.showLongToast(activity,
                                    activity.getString(R.string.error_not_connected));
                        } else {
                            Util.showLongToast(activity, "ERROR:" + code);
                        }
                    }
                });
    }

    public DeleteBuddyReq createStorage(Context cx, final String buddyId) {
        return new DeleteBuddyReq(cx, buddyId);
    }

    public String getHelpUrl() {
        return "http://www.chatapp.example/help.html";
    }

    public Class getMainActivityClass() {
        return HalaActivity.class;
    }

    /**
     * Paths are set and directories created first, then per-user tables, the IM service and the
     * SDKs, and the ThemeProvider instance last.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Util.noOp(this);
        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is used instead.
        File rootDir = this.getExternalFilesDir(null);
        if (rootDir == null) {
            rootDir = getFilesDir();
        }
        // Every other ServerUrls directory field below is set to either this root or its cache
        // folder, for example root "/x" gives "/x/hala/" and "/x/hala/cache/".
        ServerUrls.storageDir = rootDir.getAbsolutePath() + "/hala/";
        ServerUrls.cacheDir = ServerUrls.storageDir + "cache/";
        ServerUrls.unusedA = ServerUrls.baseDir = ServerUrls.storageDir;
        ServerUrls.unusedB = ServerUrls.dataDir = ServerUrls.cachePath = ServerUrls.imageDir = ServerUrls.cacheDir;
        ServerUrls.photoDir = ServerUrls.picFolder = ServerUrls.imageCacheDir = ServerUrls.cacheDir;
        ServerUrls.unusedPhotoCacheDir = ServerUrls.SP_DIR_IMAGES_B = ServerUrls.DATA_DIR_TEMP = ServerUrls.cacheDir;
        Util.createDirIfNeeded(ServerUrls.storageDir);
        Util.createDirIfNeeded(ServerUrls.cacheDir);

        // Without a stored id there is no user yet, and the tables are set up later when
        // initUserTables is called with one.
        final String currentId = OptionStore.getCurrentId(this);
        if (currentId != null && currentId.length() > 0) {
            initUserTables(this, currentId);
        }

        final IMWrapper iMWrapper = IMWrapper.getInstance();
        iMWrapper.setService(LoginManager.getInstance(this));
        Util.requestLocation(this, new UpdateListener() {
            @Override
            public void onUpdate(int result, Object extras) {

            }
        });
        // Catching Error as well as Exception keeps any failure from the ad SDK's init from
        // stopping the rest of onCreate.
        try {
            if (ServerUrls.isSupported()) {
                PAGSdk.init(this, new PAGConfig.Builder()
                                .appId("YOUR_PANGLE_APP_ID")
                                .useTextureView(true)
                                .debugLog(false)
                                .supportMultiProcess(
                                        false)
                                .setChildDirected(0)
                                .setGDPRConsent(0)
                                .build(),
                        new PAGSdk.PAGInitCallback() {
                            @Override
                            public void success() {

                            }

                            @Override
                            public void fail(int code, String msg) {

                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        // Initialised separately so that a failure here does not prevent the ThemeProvider
        // assignment below.
        try {
            InterstitialAdManager.init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ThemeProvider.instance = createTimeProvider(this);
    }
}
