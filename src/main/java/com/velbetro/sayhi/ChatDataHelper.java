/*
 * Static helpers for a chat app that keep its content providers in step and open its screens,
 * dialogs, shortcuts and share intents. A one-to-one message row is found by the pair (title =
 * chat id's hashCode(), created timestamp). Each insert, duplicate check, status update and delete
 * builds its where clause from that pair. After a message is inserted, refreshRecentProvider
 * updates the chat's recent entry so it holds the newest timestamp. The class also holds shared
 * static state that callers rely on: one waiting-dialog slot, a cached VIP expiry, the current
 * user id, a one-request-at-a-time flag and a launch throttle timestamp.
 */
package com.velbetro.sayhi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import app.chat.MessageParser;
import app.chat.NoOp;
import app.chat.OptionStore;
import app.chat.ServerUrls;
import app.chat.ShortcutBuilders;

import app.chatview.MessageSender;

import contacts.ContactEntry;

import callback.UpdateListener;

import app.request.BaseRequest;
import app.request.LoginRequest;
import app.request.ReportRequest;
import app.request.SendCommandRequest;
import app.request.SendLinkRequest;
import app.request.SendMessageRequest;
import app.request.SendPhotoRequest;
import app.request.SendTextRequest;

import app.request2.CallFriendRequest;
import app.request2.GroupApplyRequest;
import app.request2.LeaveGroupRequest;

import androidx.activity.result.ActivityResultLauncher;

import app.theme.ThemeHelper;
import app.util.AndroidVersion;
import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.Util;

import chat.model.Buddy;
import chat.model.UserProfile;
import chat.model.UserSnapshot;

import common.customview.MessageAlertBuilder;

import notesdb.AimPadContract;
import notesdb.BuddyPadContract;
import notesdb.GroupPadContract;
import notesdb.MatchHistoryPadContract;
import notesdb.MobileNumberPadContract;
import notesdb.PhonebookPadContract;
import notesdb.RecentPadContract;

import com.melrabex.chatroulette.structs.Group;
import com.melrabex.chatroulette.structs.GroupMsg;
import com.melrabex.chatroulette.structs.MyLocation;
import com.teldavex.luckyrotatetest.LuckyRotateTestActivity;
import com.velbetro.sayhi.chatroom.CrystalActivity;
import com.velbetro.sayhi.crop.CropImageActivity;
import com.velbetro.sayhi.profile.ProfileOthersNewActivity;
import com.velbetro.sayhi.profile.SafetyTipsActivity;
import com.velbetro.sayhi.receiver.ShortcutReceiver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import live.aha.n.SetMyUsernameActivity;
import live.aha.n.SoloReceivingActivity;
import live.hala.R;
import live.hala.Tracking;

import org.json.JSONObject;

public abstract class ChatDataHelper {


    public static MutableLiveData appState = new MutableLiveData();

    /**
     * Cached pool from Executors: it creates threads on demand, reuses idle ones and lets a thread
     * end after sixty idle seconds, so it has no fixed upper bound on threads. Background work in
     * this class is sent to ServerStub.executor instead.
     */
    public static final ExecutorService workerPool = Executors.newCachedThreadPool();

    /**
     * A value of -1 means counting is off; insertBuddy only increments it after some other
     * assignment has moved it away from -1.
     */
    private static int insertCounter = -1;

    /**
     * A single column, used by refreshBuddyIfNotExist only to test whether a buddy row exists; its
     * value is never read.
     */
    private static final String[] genderProjection = {
            "gender"};
    /**
     * refreshRecentProvider reads index 0 of this projection and compares it with the incoming
     * timestamp before it overwrites a recent row.
     */
    public static final String[] createdProjection = {
            "created"
    };

    /**
     * Used as an existence and row-count probe by hasBuddy, refreshRecentEntry and the fallback in
     * getBuddyCount; none of these callers read the column values.
     */
    public static final String[] typeProjection = {
            "_id",
            "type",
            "lu",
            "dis"
    };

    /**
     * retrieveBuddy and refreshBuddy read these columns by index, so reordering this array
     * changes what they read.
     */
    private static final String[] buddyProjection = {
            "img",
            "gender",
            "name",
            "ls",
            "ut",
            "status",
            "nn",
            "pt",
            "c"};
    /**
     * getUnreadCount uses this projection only to get a cursor whose row count it returns; it
     * reads no columns.
     */
    private static final String[] titleProjection = {
            "_id",
            "title",
            "created"};
    /**
     * Index 1 is the note text read by retrieveMsgByTS.
     */
    public static final String[] noteProjection = {
            "_id",
            "note",
            "created"};
    /**
     * Added to millis and then incremented each time refreshRecentEntry inserts a row, so inserts
     * with the same millis still get distinct created values. For example, two inserts at 1000
     * with the counter at 4 store 1004 and 1005. It is never reset while the process lives.
     */
    private static int createdSequence;
    /**
     * An aggregate projection that yields one row with one column; getBuddyCount reads it at index
     * 0.
     */
    private static final String[] countProjection = {"count(*) AS count"};

    /**
     * Subtracts BaseRequest.timeOffset so the stored created value is on the offset-adjusted
     * clock, and stores status 5. The returned timestamp is the row's key, which callers later
     * pass to updateMessageStatus or deleteMessageByTitleAndTime. If a row with the same title and
     * timestamp already exists, nothing is written, but the timestamp is still returned.
     */
    public static long insertSentMessage(ContentResolver cr, String dest, String msg) {
        long cur = System.currentTimeMillis() - BaseRequest.timeOffset;
        insertMessageIfNew(cr, dest, msg, (short) 5, cur);
        return cur;
    }


    /**
     * A null id wipes every message row and every recent row. Otherwise it deletes the message
     * rows whose title equals id.hashCode() and the recent row whose _id equals id. Ids with
     * colliding hash codes share a title, so they are cleared together.
     */
    public static void clearChatHistory(Context context, String id) {
        final ContentResolver cr = context.getContentResolver();
        if (id == null) {
            cr.delete(AimPadContract.CONTENT_URI, null, null);
            cr.delete(RecentPadContract.CONTENT_URI, null, null);
        } else {
            cr.delete(AimPadContract.CONTENT_URI, "title=" + id.hashCode(), null);
            deleteRecentById(cr, id, false);
        }
    }

    public static int getTrackingCodeA(Context context) {
        return Tracking.getDefaultLargeAvatar();
    }

    public static int getTrackingCodeB(Context context) {
        return Tracking.getDefaultAvatar();
    }

    public static long getVipExpire() {return vipExpireTime;}

    /**
     * The application object must be a Tracking instance, because the cast throws otherwise. The
     * caller is finished after the main activity has been started.
     */
    public static void returnToMain(Activity ctx) {
        ctx.startActivity(new Intent(ctx, ((Tracking) ctx.getApplicationContext()).getMainActivityClass()));
        ctx.finish();
    }

    /**
     * On SDK levels above 10 the clip goes through the content ClipboardManager with the label
     * "Copy". Older levels use the deprecated text ClipboardManager. The confirmation toast is
     * shown on both paths.
     */
    public static void copyToClipboard(Activity ctx, CharSequence text) {

        if (AndroidVersion.getSdkInt() > 10) {
            ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copy", text);
            clipboard.setPrimaryClip(clip);
        } else {
            //noinspection deprecation
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ctx
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            //noinspection deprecation
            clipboard.setText(text);
        }
        Util.showShortToastRes(ctx, R.string.text_copied);
    }

    /**
     * Uses the raw device clock, not the offset-adjusted one that insertSentMessage uses, and does
     * no duplicate check. The returned time is the created value that, together with title and
     * sender, later finds this row.
     */
    public static long insertGroupMessage(ContentResolver cr, String title, String sender, String msg, short read, long mid) {
        final long cur = System.currentTimeMillis();
        insertGroupMessageRow(cr, title, sender, msg, read, cur, mid);
        return cur;
    }

    /**
     * The group message row is inserted before the recent entry is touched, with read -1.
     * refreshRecentProvider turns the title into a Long; a non-numeric title makes it log the
     * error, while the group row stays inserted.
     */
    private static void insertGroupMessageRow(ContentResolver cr, String title, String sender, String msg, short read, long
            now, long mid) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("note", msg);
        values.put("myself", read);
        values.put("created", now);
        values.put("sender", sender);
        values.put("mid", mid);
        cr.insert(GroupPadContract.CONTENT_URI, values);
        refreshRecentProvider(cr, title, (short) -1, now);
    }

    /**
     * The id is bound as a selection argument, so the delete removes at most the recent rows whose
     * _id matches that string.
     */
    private static void deleteRecentById(ContentResolver cr, String id, boolean group) {
        String where = "_id=?";
        cr.delete(RecentPadContract.CONTENT_URI, where, new String[]{id});
    }

    /**
     * Returns the number of group rows deleted; 0 means no row had that title.
     */
    public static int deleteMessagesByTitle(ContentResolver cr, String title) {
        return cr.delete(GroupPadContract.CONTENT_URI, "title=?", new String[]{title});
    }

    /**
     * A null id wipes every group message row but leaves the recent rows. A non-null id removes
     * that group's rows and also its recent row.
     */
    public static void deleteGroupMessages(Context context, String id) {
        final ContentResolver cr = context.getContentResolver();
        if (id == null) {
            cr.delete(GroupPadContract.CONTENT_URI, null, null);

        } else {
            cr.delete(GroupPadContract.CONTENT_URI, "title=?", new String[]{id});
            deleteRecentById(cr, id, true);
        }
    }

    /**
     * Works on the match history table. A null id deletes every row there, and any other id
     * deletes only the row whose _id is bound to it.
     */
    public static void deleteChatById(ContentResolver cr, String id) {
        if (id == null) {
            cr.delete(MatchHistoryPadContract.CONTENT_URI, null, null);
        } else {
            cr.delete(MatchHistoryPadContract.CONTENT_URI, "_id=?", new String[]{id});
        }
    }

    /**
     * Deletes the single message identified by (id.hashCode(), created); both numbers are written
     * straight into the where clause.
     */
    public static void deleteMessageByTitleAndTime(ContentResolver cr, String id, long created) {
        cr.delete(AimPadContract.CONTENT_URI, "title=" + id.hashCode() + " AND created=" + created, null);
    }

    /**
     * Works on the phonebook table, not the recent table. A null id clears the whole table.
     */
    public static void deleteRecentRecords(Context context, String id) {
        final ContentResolver cr = context.getContentResolver();
        if (id == null) {
            cr.delete(PhonebookPadContract.CONTENT_URI, null, null);
        } else {
            cr.delete(PhonebookPadContract.CONTENT_URI, "_id=?", new String[]{id});
        }
    }

    /**
     * The plugin string is used as the intent action, with request code 153. If no activity can
     * handle it, the thrown exception is caught and the market page for that plugin is opened
     * instead.
     */
    public static void launchPlugin(Activity ctx, String plugin) {
        try {
            Intent i = new Intent(plugin);
            i.putExtra("live.aha.dt", true);
            ctx.startActivityForResult(i, 153);
        } catch (Exception e) {
            LogUtil.logErrorWithException(TAG, "ERROR in launchPlugin", e);
            openMarketUrl(ctx, plugin);
        }
    }

    /**
     * Request code 996 identifies the result in the caller's onActivityResult; the slide
     * transition is applied after the start call so it takes effect for this launch.
     */
    public static void openCrystalChat(Activity ctx) {
        ctx.startActivityForResult(new Intent(ctx, CrystalActivity.class), 996);
        NavTransitions.overrideSlideTransition(ctx);
    }

    /**
     * Returns true only for codes 103 and 19235, after showing their toast. Any other code returns
     * false and shows nothing, so the caller must report it.
     */
    public static boolean showError(Activity ctx, int errorCode) {
        if (errorCode == 103) {
            Util.showLongToastRes(ctx, R.string.error_not_connected);
            return true;
        }
        if (errorCode == 19235) {
            Util.showLongToastRes(ctx, R.string.error_network_not_available);
            return true;
        }
        return false;
    }

    /**
     * Picks the URL in this order: markUrl if it is non-empty; the default mark if there is no
     * location or the city is empty; otherwise the city lower-cased. For example, city "Paris"
     * gives thumbCdnUrl + "mark800/paris". Locale.ENGLISH keeps lower-casing the same whatever the
     * device locale is. The URL is returned so the caller can keep it.
     */
    public static String loadLocationMark(AppCompatActivity ctx, String markUrl, MyLocation myLocation, ImageView markIv, boolean isXL) {
        final String location_url = (markUrl == null || markUrl.length() == 0) ?
                (myLocation == null ? (ServerUrls.thumbCdnUrl + "mark800/default") :
                        ((myLocation.city == null ||
                                myLocation.city.length() == 0) ? (ServerUrls.thumbCdnUrl + "mark800/default") :
                                (ServerUrls.thumbCdnUrl + "mark800/" + myLocation.city.toLowerCase(Locale.ENGLISH)))) :
                markUrl;
        // The MD5 of the URL is the key for both the memory cache and the on-disk file. Lookup
        // order is memory, then disk (loaded on the executor), then network fetch. The toolbar
        // shadow is applied here only on a memory hit; the other paths pass isXL to their tasks.
        final String fileName = Util.md5Hex(location_url);
        final Bitmap b = ServerStub.getCachedBitmap(fileName);
        boolean found = false;
        if (b != null) {
            found = true;
            markIv.setImageBitmap(b);
            if (isXL) ThemeHelper.setToolbarShadow(ctx);
        } else {
            final File file = new File(ServerUrls.unusedB, fileName);
            if (file.exists()) {
                found = true;
                ServerStub.executor.execute(new LoadBitmapTask(fileName, ctx, markIv, isXL));
            }
        }
        if (!found) {
            IMWrapper.getInstance()
                    .fetchImage(ctx, location_url,
                            new LoadBitmapUpdateListener(fileName, ctx, markIv, isXL));
        }
        return location_url;
    }

    /**
     * With out true, the view slides in. Below SDK 21 the animation runs directly. From 21 on, the
     * view is first made invisible and ShowAnimationTask runs on the executor. With out false, the
     * push-down animation hides the view, either through the listener below or through
     * HideAnimationTask.
     */
    public static void slideView(final Activity ctx, final View view, boolean out) {
        if (out) {
            final Animation outAni = AnimationUtils.loadAnimation(ctx, R.anim.push_up_in);
            if (AndroidVersion.getSdkInt() < 21) {
                view.startAnimation(outAni);
            } else {
                view.setVisibility(View.INVISIBLE);
                ServerStub.executor.execute(new ShowAnimationTask(ctx, view, outAni));
            }

        } else {
            Animation outAni;

            outAni = AnimationUtils.loadAnimation(ctx, R.anim.push_down_out);
            if (AndroidVersion.getSdkInt() < 21) {
                view.startAnimation(outAni);
                outAni.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Posting defers the visibility change to the view's message queue, so it
                        // happens after the animation end callback has returned.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setVisibility(View.INVISIBLE);
                            }
                        });
                    }

                });
            } else {
                ServerStub.executor.execute(new HideAnimationTask(ctx, view, outAni));
            }
        }
    }

    /**
     * Changes only the status column of the one row keyed by (title.hashCode(), ts); no row
     * changes if that pair is absent.
     */
    public static void updateMessageStatus(ContentResolver cr, String title, short status, long ts) {
        final ContentValues cv = new ContentValues();
        cv.put("myself", status);
        cr.update(AimPadContract.CONTENT_URI, cv, "title=" + title.hashCode() + " AND created=" + ts, null);
    }

    /**
     * The same key as updateMessageStatus, but it writes the tag into tm together with the status.
     */
    public static void updateMessageWithText(ContentResolver cr, String title, short status, long ts, String tag) {
        final ContentValues cv = new ContentValues();
        cv.put("myself", status);
        cv.put("tm", tag);
        cr.update(AimPadContract.CONTENT_URI, cv, "title=" + title.hashCode() + " AND created=" + ts, null);
    }

    /**
     * Takes the title hash already computed. Every row in that chat with status 0 or 1 becomes 2,
     * and rows already at 2 or higher keep their value.
     */
    public static void markPendingAsSeen(ContentResolver cr, int titleCode) {
        final ContentValues cv = new ContentValues();
        cv.put("myself", (short) 2);
        cr.update(AimPadContract.CONTENT_URI, cv, "title=" + titleCode
                + " AND myself<2", null);
    }

    /**
     * Marks the unsent messages (myself=0) of a chat as sent.
     *
     * @param cr    content resolver
     * @param msgId title id
     */
    public static void markPendingAsSent(ContentResolver cr, int msgId) {
        // The status test is exact, so rows already at 1 or above are never moved back to 1.
        ContentValues cv = new ContentValues();
        cv.put("myself", (short) 1);
        cr.update(AimPadContract.CONTENT_URI, cv, "title=" + msgId + " AND myself=0", null);
    }

    // maps a parsed message type and its direction to a chat list view type
    public static int getMessageTypeCode(String msg, boolean outgoing) {
        // Parses the message type once, then maps type and direction. For example, type 0 gives 1
        // when outgoing and 3 when incoming. Types 13, 6, 22, 23, 25, 26 and 27 map to one code
        // whatever the direction. Type 24 tests !outgoing, so outgoing gives 12. Unlisted types
        // fall back to 5 or 6.
        int type = MessageParser.getMessageType(msg);
        if (type == 0) {
            return outgoing ? 1 : 3;
        } else if (type == 12) {
            return outgoing ? 0 : 2;
        } else if (type == 13) {
            return 4;
        } else if (type == 24) {
            return !outgoing ? 15 : 12;
        } else if (type == 3) {
            return outgoing ? 9 : 10;
        } else if (type == 6) {
            return 11;
        } else if (type == 22) {
            return 13;
        } else if (type == 23) {
            return 14;
        } else if (type == 25) {
            return 16;
        } else if (type == 26) {
            return 17;
        } else if (type == 27) {
            return 20;
        } else if (type == 1) {
            return outgoing ? 18 : 19;
        } else if (type == 28) {
            return outgoing ? 21 : 22;
        } else {
            return outgoing ? 5 : 6;
        }
    }

    /**
     * Only rows with status 4 or 5 move to 6. For example, a row at 5 becomes 6, while rows at 2
     * or already at 6 are left as they are.
     */
    public static void markAcceptedAsRead(ContentResolver cr, String title, long ts) {

        ContentValues cv = new ContentValues();
        cv.put("myself", (short) 6);
        cr.update(AimPadContract.CONTENT_URI,
                cv,
                "title=" + title.hashCode() + " AND created=" + ts + " AND myself>3 AND myself<6",
                null);
    }

    /**
     * Counts status-0 rows across all chats. A null cursor, a query exception or zero rows all
     * give 0, and the cursor is closed in every case.
     */
    public static int getUnreadCount(ContentResolver cr) {
        Cursor cur = null;
        try {
            cur = cr.query(AimPadContract.CONTENT_URI,
                    titleProjection, "myself=0", null, "_id ASC");
            if (cur != null) {
                int count = cur.getCount();
                if (count != 0) {
                    return cur.getCount();
                }
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, e);
        } finally {
            if (cur != null) {
                try {
                    cur.close();
                } catch (Exception ignored) {
                }
            }
        }
        return 0;
    }

    /**
     * Orders by _id descending so that moveToFirst lands on the newest row of the chat. It resets
     * that row's status to 0 only when column 2 of ChatActivity.MESSAGE_PROJECTION is non-zero. An
     * exception from the query itself reaches the caller.
     */
    public static void resetLastMessageStatus(ContentResolver cr, int title) {
        Uri uri = AimPadContract.CONTENT_URI;
        final Cursor resetCursor = cr.query(uri, ChatActivity.MESSAGE_PROJECTION, "title=" + title,
                null, "_id DESC");
        if (resetCursor != null) {
            if (resetCursor.getCount() != 0) {
                resetCursor.moveToFirst();
                if (resetCursor.getShort(2) != 0) {
                    ContentValues values = new ContentValues();
                    values.put("_id", resetCursor.getLong(0));
                    values.put("myself", 0);
                    final String where = "_id=" + resetCursor.getLong(0);
                    cr.update(uri, values, where, null);
                }
                try {
                    resetCursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    resetCursor.close();
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Read later by ReportAbuseDialog through getCurrentUser when a report is submitted.
     */
    public static void setCurrentUser(String uid) {
        currentUser = uid;
    }

    // currently active user id
    private static String currentUser = "";

    /**
     * Returns true when the phonebook table has at least one row whose _id matches id, which is
     * bound as an argument. A null cursor returns false.
     */
    public static boolean hasBuddy(Context context, String id) {
        Cursor cursor = null;
        try {
            String where = "_id=?";
            cursor = context.getContentResolver().query(PhonebookPadContract.CONTENT_URI, typeProjection, where, new String[]{id}, null);
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    return true;
                }
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    /**
     * An in-memory copy of the expiry, 0 until setVipExpire runs. isVip falls back to preferences
     * when this copy is not valid, for example in a fresh process.
     */
    private static long vipExpireTime;

    /**
     * Updates the memory copy and preferences together; apply() writes to preferences
     * asynchronously.
     */
    public static void setVipExpire(Context context, long expire) {
        vipExpireTime = expire;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        prefs.edit().putLong("vipExpire", expire).apply();
    }

    private static boolean isVipActive() {
        return isVipExpireValid(vipExpireTime);
    }

    /**
     * 检查VIP过期时间是否有效：0表示无VIP，过去时间表示VIP已过期，未来时间表示VIP有效
     */
    private static boolean isVipExpireValid(long expire) {
        // The comparison is against IMWrapper.getUptime(), so the expiry must be in the same time
        // base. For example, expiry 5000 with uptime 4000 is valid, and expiry 0 is never valid.
        return expire != 0 && expire > IMWrapper.getUptime();
    }

    /**
     * The memory copy is tried first, then the stored "vipExpire" preference, which defaults to 0
     * and so false. A valid stored value is not copied back into memory.
     */
    public static boolean isVip(Context context) {
        if (isVipActive()) return true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return isVipExpireValid(prefs.getLong("vipExpire", 0));
    }

    /**
     * Keys the row by id.hashCode() and keeps the raw id in hino. A missing row is inserted with
     * all fields. An existing row is rewritten only if the image name is non-empty and changed,
     * stored ls is 0, or the name, extra info or hobby changed. For example, a new last-seen alone
     * with a non-zero stored ls writes nothing. Exceptions are logged.
     */
    public static void refreshBuddy(ContentResolver cr, final Buddy buddy) {
        String id = buddy.getBuddyId();
        int fileId = id.hashCode();
        Cursor cur = cr.query(BuddyPadContract.CONTENT_URI, buddyProjection
                , "_id=" + fileId, null,
                "name ASC");
        try {
            if (cur == null || cur.getCount() == 0) {

                ContentValues values = new ContentValues();

                values.put("_id", fileId);
                values.put("hino", id);
                values.put("name", buddy.getName());
                values.put("gender", buddy.getGender());
                values.put("img", buddy.getImageName());
                values.put("status", buddy.getHobby());
                values.put("ls", buddy.getLastSeen());
                values.put("nn", buddy.newMessageCount);
                values.put("ut", buddy.getUpdateTime());
                values.put("pt", buddy.priority);
                values.put("c", buddy.getExtraInfo());

                cr.insert(BuddyPadContract.CONTENT_URI, values);
            } else {
                cur.moveToFirst();
                if ((buddy.getImageName().length() > 0 && !buddy.getImageName().equals(
                        cur.getString(0))) || 0 == cur.getLong(3) ||
                        !buddy.getName().equals(cur.getString(2)) ||
                        !buddy.getExtraInfo().equals(cur.getString(8)) ||
                        !buddy.getHobby().equals(cur.getString(5))) {
                    ContentValues values = new ContentValues();
                    values.put("_id", fileId);
                    values.put("gender", buddy.getGender());
                    values.put("hino", id);
                    values.put("name", buddy.getName());
                    values.put("img", buddy.getImageName());
                    values.put("status", buddy.getHobby());
                    values.put("ls", buddy.getLastSeen());
                    values.put("nn", buddy.newMessageCount);
                    values.put("ut", buddy.getUpdateTime());
                    values.put("pt", buddy.priority);
                    values.put("c", buddy.getExtraInfo());
                    cr.update(BuddyPadContract.CONTENT_URI, values, "_id=" + fileId, null);
                }
            }
        } catch (Exception e) {
            LogUtil.logErrorWithException(TAG, "ERROR in refreshBuddy!!!!!!!!!!", e);
        } finally {
            if (cur != null) {
                try {
                    cur.close();
                } catch (Exception e) {
                }
            }
        }

    }


    /**
     * The row key is (title, created, sender). Title and sender are bound as arguments, while the
     * timestamp is written inline.
     */
    public static void updateGroupMessageStatus(ContentResolver cr, String title, String sender, short newStatus, long ts) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("myself", newStatus);
        cr.update(GroupPadContract.CONTENT_URI,
                contentValues,
                "title=? AND created=" + ts + " AND sender=?",
                new String[]{title, sender});
    }

    /**
     * Points the view intent at the app's own market details page. The caller is finished only if
     * the start succeeded; without a handler nothing happens and the activity stays.
     */
    public static void openMarketPage(Activity ctx) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=live.hala"));
            ctx.startActivity(intent);
            ctx.finish();
        } catch (ActivityNotFoundException ignore) {
        }
    }

    /**
     * Works like markAcceptedAsRead for group rows, but the row must also match sender, and mid is
     * rewritten in the same update.
     */
    public static void markGroupMessageRead(ContentResolver cr, String title, String sender, long ts, long mid) {
        ContentValues cv = new ContentValues();
        cv.put("myself", (short) 6);
        cv.put("mid", mid);
        cr.update(GroupPadContract.CONTENT_URI,
                cv,
                "title=? AND created=" + ts + " AND myself>3 AND myself<6 AND sender=?",
                new String[]{title, sender});
    }

    /**
     * Runs on the executor, and the request's execute() returns an error code. Code 0 reaches the
     * callback with a null message; any other code reaches it with the invalid-input string. An
     * exception goes through ServerStub.notifyRequestFailed instead.
     */
    private static void submitGroupReport(final String grpid, final String text, final TaskCallback.TaskCallbackStub cb, final Activity ctx) {
        try {
            int err = new GroupApplyRequest(ServerStub.sessionToken, grpid, text).execute();
            if (err == 0) {
                cb.onTaskResult(err, null);
            } else {
                cb.onTaskResult(err, ctx.getString(R.string.error_invalid));
            }
        } catch (Exception e) {
            LogUtil.logErrorWithException(TAG, "ERROR in grpRept", e);
            ServerStub.notifyRequestFailed(ctx, cb);
        }
    }

    /**
     * On success it removes the group's messages and recent row, then sets result 1 and finishes
     * the activity. On failure a toast is shown only when the payload is a String; other payloads
     * are ignored.
     */
    public static void leaveGroup(final Activity activity, final Group g) {
        LeaveGroupRequest.leaveGroup(activity, g.getGroupId(), g.getOwnerId(), new UpdateListener() {
            @Override
            public void onUpdate(int err, Object obj) {
                try {
                    if (err == 0) {
                        ChatDataHelper.deleteGroupMessages(activity, g.getGroupId());
                        activity.setResult(1);
                        activity.finish();
                    } else if (obj instanceof String) {
                        Util.showShortToast(activity, (String) obj);
                    }
                } catch (Exception e) {
                    LogUtil.logExceptionOnly(this.getClass(), e);
                }
            }
        });
    }

    /**
     * Reuses the delete_account layout with its title view hidden. The OK button's text check and
     * sending are handled in onReportGroupPositive.
     */
    public static void showReportGroupDialog(final Activity ctx, final Group g) {
        final View v = LayoutInflater.from(ctx).inflate(R.layout.delete_account, null);
        Dialog dialog = new AlertDialog.Builder(ctx).setTitle(R.string.report_abuse).setView(v)
                .setPositiveButton(R.string.ok, (dialog1, which) -> onReportGroupPositive(v, g, ctx, dialog1, which))
                .setNegativeButton(R.string.cancel, (dialog1, which) -> onDialogNegative(dialog1, which)).create();
        v.findViewById(R.id.tv_title).setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Uses the legacy INSTALL_SHORTCUT broadcast with the group serialized to JSON under dt6.
     * OptionStore records the shortcut as created once the broadcast is sent, whether or not a
     * launcher acted on it.
     */
    public static void addGroupShortcut(Context context, Group g) {
        try {

            final Intent intent = new Intent();
            final Intent shortcutIntent = new Intent(context, ChatGroupActivity.class);
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shortcutIntent.putExtra("live.aha.dt6", g.toJsonString());
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, g.getName());
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(context,
                            R.drawable.avatar_unknown_default_hala));
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(intent);
            OptionStore.setShortcutCreated(context);
        } catch (Exception e) {
            LogUtil.logErrorWithException(TAG, "ERROR in addBuddyShortcut!!", e);
        }
    }

    // the note of such a message is "c://<type>/<0 if mine, else 1>[/<extra>]"
    public static Uri resolveMessageUri(ContentResolver cr, String id, boolean myself
            , int msgType, Object obj1, Object obj2) {
        // msgType 3, and msgType 6 with a timestamp, insert a status-2 row unless one with the
        // same title and created already exists, in which case null is returned. Types 2, 4, 5, 7,
        // 8, and 6 with a Uri, rewrite the note of the row at that Uri and return null. Type 1
        // inserts a status-6 row without a duplicate check. Other types do nothing, and wrong
        // argument classes end in the catch and return null.
        Cursor cursor = null;
        try {
            final int title = id.hashCode();
            if (msgType == 3) {
                final Long millis = (Long) obj1;
                cursor = cr.query(AimPadContract.CONTENT_URI, noteProjection,
                        "title=" + title + " AND created=" + millis, null, "_id ASC");
                if (cursor != null && cursor.getCount() != 0) {
                    return null;
                }
                ContentValues values = new ContentValues();
                values.put("title", title);
                values.put("note", "c://" + msgType + "/" + (myself ? "0" : "1"));
                values.put("myself", (short) 2);
                values.put("created", millis);
                final Uri n = cr.insert(AimPadContract.CONTENT_URI, values);
                refreshRecentProvider(cr, id, (short) 2, millis);
                return n;
            } else if (msgType == 6) {
                if (obj1 instanceof Uri) {
                    Uri newUri = (Uri) obj1;
                    cursor = cr.query(newUri, noteProjection, null, null, null);
                    cursor.moveToFirst();
                    ContentValues values = new ContentValues();
                    values.put("note", "c://" + msgType + "/" + (myself ? "0" : "1"));
                    cr.update(newUri, values, null, null);
                } else {
                    final Long millis = (Long) obj1;
                    cursor = cr.query(AimPadContract.CONTENT_URI, noteProjection,
                            "title=" + title + " AND created=" + millis, null, "_id ASC");
                    if (cursor != null && cursor.getCount() != 0) {
                        return null;
                    }
                    ContentValues values = new ContentValues();
                    values.put("title", title);
                    values.put("note", "c://" + msgType + "/" + (myself ? "0" : "1"));
                    values.put("myself", (short) 2);
                    values.put("created", millis);
                    final Uri n = cr.insert(AimPadContract.CONTENT_URI, values);
                    refreshRecentProvider(cr, id, (short) 2, millis);
                    return n;
                }
            } else if (msgType == 4 || msgType == 2) {
                Uri newUri = (Uri) obj1;
                final int extra = (Integer) obj2;
                cursor = cr.query(newUri, noteProjection, null, null, null);
                cursor.moveToFirst();
                ContentValues values = new ContentValues();
                values.put("note", "c://" + msgType + "/" + (myself ? "0" : "1") + "/" + extra);
                cr.update(newUri, values, null, null);
            } else if (msgType == 1) {
                final Long ts = (Long) obj1;
                ContentValues values = new ContentValues();
                values.put("title", title);
                values.put("note", "c://" + msgType + "/" + (myself ? "0" : "1"));
                values.put("myself", (short) 6);
                values.put("created", ts);
                final Uri n = cr.insert(AimPadContract.CONTENT_URI, values);
                // The row is stored with status 6, but the recent entry is refreshed with 2.
                refreshRecentProvider(cr, id, (short) 2, ts);
                return n;
            } else if (msgType == 5 || msgType == 7 || msgType == 8) {
                Uri newUri = (Uri) obj1;
                cursor = cr.query(newUri, noteProjection, null, null, null);
                cursor.moveToFirst();
                ContentValues values = new ContentValues();
                values.put("note", "c://" + msgType + "/" + (myself ? "0" : "1"));
                cr.update(newUri, values, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * The icon is chosen in this order: the cached bitmap for the buddy id when an image name
     * exists; for a z-suffixed image, the current frame of its animated drawable; otherwise the
     * default avatar resource. resId is 0 whenever a bitmap was found, so the resource path is
     * used only when btm is null.
     */
    public static void addBuddyShortcut(Activity ctx, Buddy buddy) {
        try {
            final Intent intent = new Intent();
            final Intent shortcutIntent = new Intent(ctx, Tracking.resolveChatActivity(buddy));
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shortcutIntent.putExtra("live.aha.dt2", buddy.getBuddyId());
            shortcutIntent.putExtra("live.aha.dt3", buddy.getDisplayName());
            shortcutIntent.putExtra("live.aha.dt4", buddy.getGender());
            shortcutIntent.putExtra("live.aha.dt5", buddy.getUpdateTime());
            if (buddy.getImageName() != null) {
                shortcutIntent.putExtra("live.aha.dt6", buddy.getImageName());
            }

            Bitmap btm = null;
            int resId;
            if (buddy.getImageName() != null && buddy.getImageName().length() > 0) {
                btm = ServerStub.getCachedBitmap(buddy.getBuddyId());
            }
            if (btm == null) {
                if (MessageParser.isZSuffixed(buddy.getImageName())) {
                    final android.support.rastermill.FrameSequenceDrawable myAg = Buddy.loadGifSafe(buddy.getImageName(),
                            false);

                    myAg.stop();
                    final Bitmap frame = myAg.getCurrentFrame();
                    if (frame == null || frame.isRecycled()) {
                        resId = ChatDataHelper.getTrackingCodeB(ctx);
                    } else {
                        btm = frame;
                        resId = 0;
                    }
                } else {
                    resId = ChatDataHelper.getTrackingCodeB(ctx);
                }
            } else {
                resId = 0;
            }

            // Below Android O the legacy launcher broadcast is sent and a toast confirms it. From
            // O on, a pinned shortcut is requested through ShortcutManager, and the method returns
            // silently when pinning is unsupported.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, buddy.getBestName(ctx));
                if (btm != null) {
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, btm);
                } else {
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(ctx, resId));
                }
                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                ctx.sendBroadcast(intent);
                Util.showShortToastRes(ctx, R.string.shortcut_created);
            } else {
                final ShortcutManager shortcutManager = (ShortcutManager) ctx.getSystemService(
                        Context.SHORTCUT_SERVICE);
                if (!shortcutManager.isRequestPinShortcutSupported()) {
                    return;
                }
                final ShortcutInfo.Builder builder;
                NoOp.doNothing();
                builder = ShortcutBuilders.newShortcutBuilder(ctx, buddy.getBuddyId());
                if (btm != null) {
                    builder.setIcon(Icon.createWithAdaptiveBitmap(btm));
                } else {
                    builder.setIcon(Icon.createWithResource(ctx, resId));
                }

                // ShortcutInfo requires its intent to have an action, so ACTION_MAIN is set before
                // the intent is passed to the builder.
                shortcutIntent.setAction(Intent.ACTION_MAIN);
                builder.setShortLabel(buddy.getBestName(ctx));
                builder.setIntent(shortcutIntent);
                // The PendingIntent broadcasts "shortcut_created" to ShortcutReceiver once the
                // user accepts. Android 12 and later require an explicit mutability flag on a
                // PendingIntent.
                shortcutManager.requestPinShortcut(builder.build(), PendingIntent.getBroadcast(ctx, 0,
                        new Intent(ctx, ShortcutReceiver.class).setAction("shortcut_created"),
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            }
        } catch (Exception e) {
            LogUtil.logErrorWithException(TAG, "ERROR in addBuddyShortcut!!", e);
        }
    }

    /**
     * Request code 1242 is how the caller's onActivityResult recognises the username result.
     */
    public static void openSetUsername(Activity ctx) {
        ctx.startActivityForResult(new Intent(ctx, SetMyUsernameActivity.class),
                1242);
        NavTransitions.overrideSlideTransition(ctx);
    }

    /**
     * Dismisses whatever dialog the shared slot holds before showing a new one, so only one
     * tracked dialog is visible. The new dialog can be cancelled with back but not by touching
     * outside, and an optional listener hears the cancel. Failures, for example while the activity
     * is finishing, are logged.
     */
    public static void showCancelableWaitingDialog(final Activity activity, final int msgId, DialogInterface.OnCancelListener listener) {
        try {
            if (waitingDialog != null) {
                waitingDialog.dismiss();
            }
        } catch (Exception e) {
        }
        try {
            waitingDialog = ProgressDialog.show(activity,
                    activity.getString(msgId),
                    activity.getString(R.string.please_wait));
            waitingDialog.setCancelable(true);
            waitingDialog.setCanceledOnTouchOutside(false);

            if (listener != null) waitingDialog.setOnCancelListener(listener);

            waitingDialog.show();
        } catch (Exception e) {
            LogUtil.logErrorWithException(TAG, "ERROR in showWaitingDialog!!", e);
        }
    }

    /**
     * Unlike the cancelable variant, it does not dismiss the dialog already in the slot first.
     * Only the new dialog stays reachable through dismissWaitingDialog.
     */
    public static void showWaitingDialog(final Activity activity, final int msgId) {
        try {
            waitingDialog = ProgressDialog.show(activity,
                    activity.getString(msgId),
                    activity.getString(R.string.please_wait));
            waitingDialog.show();
        } catch (Exception e) {
            LogUtil.logErrorWithException(TAG, "ERROR in showWaitingDialog!!", e);
        }
    }

    /**
     * Returns true only when a tracked dialog was dismissed, and clears the slot afterwards. If
     * dismiss() throws, the slot keeps its reference and false is returned.
     */
    public static boolean dismissWaitingDialog() {
        try {
            if (waitingDialog != null) {
                waitingDialog.dismiss();
                waitingDialog = null;
                return true;
            }
        } catch (Exception e) {
            LogUtil.logErrorWithException(TAG, "ERROR in dismissWaitingDialog", e);
        }
        return false;
    }

    /**
     * A single shared slot for every activity; each show call overwrites it.
     */
    private static ProgressDialog waitingDialog;

    /**
     * Columns are read by their buddyProjection index: 2 name, 1 gender, 0 img, 5 hobby, 8 extra,
     * 4 update time, 6 new-message count, 7 priority, 3 last seen. A null image leaves the Buddy's
     * default in place. No row, a null cursor or an exception all return null.
     */
    public static Buddy retrieveBuddy(ContentResolver contentResolver, String id) {
        final Cursor cur = contentResolver.query(BuddyPadContract.CONTENT_URI, buddyProjection,
                "_id=" + id.hashCode(), null,
                "name ASC");
        if (cur != null) {
            try {
                if (cur.getCount() == 0) {
                    return null;
                }
                cur.moveToFirst();
                final Buddy buddy = new Buddy(id,
                        cur.getString(2),
                        cur.getInt(1));
                final String img = cur.getString(0);
                if (img != null) {
                    buddy.setImageName(img);
                }

                buddy.setHobby(cur.getString(5));
                buddy.setExtraInfo(cur.getString(8));
                buddy.setUpdateTime(cur.getLong(4));
                buddy.setNewMessageCount(cur.getLong(6));
                buddy.setPriority(cur.getLong(7));
                buddy.setLastSeen(cur.getLong(3));
                cur.close();
                return buddy;
            } catch (Exception e) {
                LogUtil.logErrorWithException(TAG, "ERROR occurs!!! in _retrieveDataFromProvider", e);
            } finally {
                try {
                    cur.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Writes to the match history table, filling user id, nickname, creation time and online flag
     * from the snapshot. level goes to dur and score to type, while title and img are empty,
     * gender is 0 and r is false. Returns the inserted row's Uri.
     */
    public static Uri insertBuddy(ContentResolver cr, UserSnapshot user) {
        if (insertCounter != -1) ++insertCounter;
        ContentValues values = new ContentValues();
        values.put("hino", user.userId);
        values.put("name", user.nickname);
        values.put("created", user.createdAt);
        values.put("title", "");
        values.put("l", user.online);
        values.put("img", "");
        values.put("gender", 0);
        values.put("r", false);
        values.put("dur", user.level);
        values.put("type", user.score);
        return cr.insert(MatchHistoryPadContract.CONTENT_URI, values);
    }

    /**
     * Runs on the executor. Each phone number is parsed as a Long. Numbers from type-1 entries go
     * into a delete set, and all others become rows with the name and a collation sort key.
     * Non-numeric numbers are skipped. Inserts happen first and deletes after, so a number that
     * appears in both kinds of entry ends up deleted.
     */
    public static void insertBuddies(final Activity ctx, final List<ContactEntry> contacts) {
        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<ContentValues> cvs = new ArrayList<>();
                    final Collator col = Collator.getInstance(Locale.getDefault());
                    final HashSet<Long> deleteSet = new HashSet<>();
                    for (int i = 0, len = contacts.size(); i < len; ++i) {
                        final ContactEntry entry = contacts.get(i);
                        // entries of type 1 are removed, all others are stored
                        final boolean insert = entry.type != 1;
                        final String nme = entry.name;
                        final int phNum = entry.numbers.size();
                        for (int j = 0; j < phNum; ++j) {
                            try {
                                final String sid = entry.numbers.get(j);
                                Long id = Long.valueOf(sid);
                                id.longValue();
                                if (!insert) {
                                    deleteSet.add(id);
                                } else {
                                    ContentValues values = new ContentValues();
                                    values.put("_id", id);
                                    values.put("nme",
                                            nme);
                                    // The sort key comes from the default-locale collation key,
                                    // folded to a long so the provider can order names
                                    // numerically.
                                    values.put("ns", toSortKey(col.getCollationKey(nme).toByteArray()));
                                    cvs.add(values);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    ContentResolver cr = ctx.getContentResolver();
                    cr.bulkInsert(MobileNumberPadContract.CONTENT_URI, cvs.toArray(new ContentValues[cvs.size()]));

                    for (long id : deleteSet) {
                        cr.delete(MobileNumberPadContract.CONTENT_URI, "_id=" + id, null);
                    }
                } catch (Exception e) {
                    LogUtil.logErrorWithException(TAG, "ERRORs occured!", e);
                }
            }
        });
    }

    static long toSortKey(byte[] key) {
        return bytesToLong(key);
    }

    // folds the first (up to five) bytes of a collation key into a sortable number
    private static long bytesToLong(byte[] b) {
        // At most five bytes are used, which is 40 bits and always fits a positive long. For
        // example, bytes {0x01, 0xFF} give 1, then (1 << 8) + 255 = 511.
        int max = Math.min(b.length, 5);
        long r = 0;
        for (int i = 0; i < max; ++i) {
            r <<= 8;
            int byteValue = b[i];
            if (byteValue < 0) {
                // Java bytes are signed, so negative values are shifted into 0..255; for example,
                // -1 becomes 255.
                byteValue = 256 + byteValue;
            }
            r += byteValue;
        }
        return r;
    }

    /**
     * A plain holder of one list row's views, so an adapter can reuse them without repeated
     * findViewById calls.
     */
    public static final class BuddyViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public ImageView avatarView;
        public ImageView badgeView;
        public ImageView iconView;
        public ImageView thumbView;
    }

    /**
     * The log tag passed to every LogUtil call in this class.
     */
    static final String TAG = "Crossing";

    private static long lastLaunchTime;

    /**
     * Calls within 500 ms of the last accepted call are dropped. For example, calls at 1000 and
     * 1300 launch once, and a call at 1600 passes because 600 ≥ 500. The time is recorded before
     * the name check, so a rejected name still starts a new window. The first ten characters of
     * msg are dropped, and a launch happens only if the rest contains '_'.
     */
    public static void openAnimShow(Activity ctx, String msg) {
        final long now = System.currentTimeMillis();
        if (now - lastLaunchTime < 500L) return;
        lastLaunchTime = now;

        final String chipName = msg.substring(10);
        if (chipName.indexOf('_') > -1) {
            final Intent intent = new Intent(ctx, AnimShowActivity.class);
            intent.putExtra(Intent.EXTRA_TEMPLATE, chipName);
            ctx.startActivity(intent);
        }
    }

    /**
     * NEW_TASK lets a non-activity context start the screen. The buddy is added to
     * ServerStub.userCache only when absent, so an existing cached entry wins over the profile's
     * copy.
     */
    public static void openSoloReceiving(Context ctx, final UserProfile profile,
                                         final String hashKey, final boolean desc, int lang, Uri avatar) {
        final Buddy buddy = profile.getUser();
        Intent intent = new Intent(ctx, SoloReceivingActivity.class);
        intent.putExtra("live.aha.dt", buddy.getBuddyId());
        intent.putExtra("live.aha.dt3", hashKey);
        intent.putExtra("live.aha.dt5", lang);
        intent.putExtra("live.aha.dt6", desc);
        if (avatar != null) {
            intent.putExtra("live.aha.dt7", avatar.toString());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ConcurrentHashMap<String, Buddy> userCache = ServerStub.userCache;
        if (userCache.containsKey(buddy.getBuddyId()) == false) {
            userCache.put(buddy.getBuddyId(), buddy);
        }
        intent.putExtra("live.aha.dt8", profile.json);
        ctx.startActivity(intent);

    }

    /**
     * Inserts the full buddy row only when no row has id.hashCode() as _id; an existing row is
     * never updated here.
     */
    public static void refreshBuddyIfNotExist(ContentResolver cr, final Buddy buddy) {
        String id = buddy.getBuddyId();
        int fileId = id.hashCode();
        Cursor cur = cr.query(BuddyPadContract.CONTENT_URI, genderProjection
                , "_id=" + fileId, null,
                "name ASC");
        try {
            if (cur == null || cur.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put("_id", fileId);
                values.put("hino", id);
                values.put("gender", buddy.getGender());
                values.put("name", buddy.getName());
                values.put("img", buddy.getImageName());
                values.put("status", buddy.getHobby());
                values.put("ls", buddy.getLastSeen());
                values.put("nn", buddy.newMessageCount);
                values.put("ut", buddy.getUpdateTime());
                values.put("pt", buddy.priority);
                values.put("c", buddy.getExtraInfo());

                cr.insert(BuddyPadContract.CONTENT_URI, values);
            }
        } catch (Exception e) {
            LogUtil.logErrorWithException(TAG, "ERROR in refreshBuddyIfNotExist!!!", e);
        } finally {
            if (cur != null) {
                try {
                    cur.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Asks the provider for count(*) first. If that query throws, it queries all rows and returns
     * the cursor's row count instead. A null cursor gives 0 on either path, and finally closes
     * whichever cursor cur holds last.
     */
    public static int getBuddyCount(Context context) {
        Cursor cur = null;
        try {
            try {
                cur = context.getContentResolver().query(PhonebookPadContract.CONTENT_URI, countProjection, null, null, null);
                if (cur == null) {
                    return 0;
                }
                cur.moveToFirst();
                return cur.getInt(0);
            } catch (Exception e) {
                e.printStackTrace();
                // fall back to counting the rows
                cur = context.getContentResolver().query(PhonebookPadContract.CONTENT_URI, typeProjection, null, null, null);
                if (cur != null) {
                    return cur.getCount();
                }
                return 0;
            }
        } finally {
            if (cur != null) {
                try {
                    cur.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * If no app handles the market URL, a toast is shown. Application settings are then opened
     * only when INSTALL_NON_MARKET_APPS reads 0, which is also its default when unset.
     */
    public static void openMarketUrl(Activity ctx, String plugin) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String url = Util.getMarketUrl(plugin);
            intent.setData(Uri.parse(url));
            ctx.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            Util.showLongToastRes(ctx, R.string.error_market_not_installed);
            if (0 == Settings.Secure.getInt(ctx.getContentResolver(),
                    Settings.Secure.INSTALL_NON_MARKET_APPS, 0)) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
                ctx.startActivity(intent);
            }
        }
    }

    /**
     * Sends the promotion text followed by the page URL as plain text; the ACTION_SEND intent is
     * started without a chooser.
     */
    public static void shareApp(Activity ctx) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, ctx.getString(R.string.promption_text_hala) + " " +
                ServerUrls.getPageUrl(ctx));
        share.setType("text/plain");
        ctx.startActivity(share);
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, and that case
     * maps to false.
     */
    public static boolean isPackageInstalled(Context ctx, String packagename) {
        try {
            ctx.getPackageManager().getApplicationInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Up to three optional labels come first, each shown only when its package is installed,
     * followed by four fixed labels. A selection passes the label text itself to
     * Util.launchPrompt. Styling the decor's first child is best effort; failures are printed, and
     * the dialog is returned unstyled.
     */
    public static Dialog createShareDialog(final Activity ctx,
                                           final String subject, final String shareText, final int adChannel) {
        final List<String> options = new ArrayList<>();
        if (isPackageInstalled(ctx, "com.facebook.katana")) {
            options.add(ctx.getString(R.string.prompt_facebook));
        }
        if (isPackageInstalled(ctx, "jp.naver.line.android")) {
            options.add(ctx.getString(R.string.prompt_line));
        }
        if (isPackageInstalled(ctx, "com.tencent.mm")) {
            options.add(ctx.getString(R.string.prompt_wechat));
        }
        options.add(ctx.getString(R.string.prompt_email));
        options.add(ctx.getString(R.string.prompt_sms));
        options.add(ctx.getString(R.string.prompt_twitter));
        options.add(ctx.getString(R.string.more));
        final String[] items = new String[options.size()];
        for (int i = 0; i < options.size(); ++i) {
            items[i] = options.get(i);
        }
        Dialog dialog = new androidx.appcompat.app.AlertDialog.Builder(ctx, R.style.Theme_AppCompat_DayNight_Dialog_Alert).
                setTitle(R.string.share).
                setItems(items, (dialog1, which) -> onShareOptionSelected(ctx, items, subject, shareText, adChannel, dialog1, which)).create();
        try {
            ViewGroup vg = (ViewGroup) dialog.getWindow().getDecorView();
            ThemeHelper.applyBackgroundColor(vg.getChildAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * Clears the buddy and mobile number tables; phonebook and recent rows are left in place.
     */
    public static void clearBuddies(Context ctx) {
        final ContentResolver resolver = ctx.getContentResolver();
        resolver.delete(BuddyPadContract.CONTENT_URI, null, null);
        resolver.delete(MobileNumberPadContract.CONTENT_URI, null, null);
    }

    /**
     * Returns true only when a new phonebook row is inserted. Type -1 only touches: with no row it
     * returns false without writing, and with a row it updates lu alone. Other types insert a row
     * with created = millis + createdSequence++, or update lu, ls, dis and ns on an existing row,
     * leaving type unchanged. The buddy id must parse as a Long on insert.
     */
    public static boolean refreshRecentEntry(Context context, Buddy buddy, int type, long millis) {
        String id = buddy.getBuddyId();
        String where = "_id=?";
        String[] whereArgs = new String[]{id};
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(PhonebookPadContract.CONTENT_URI, typeProjection, where, whereArgs, null);
        Collator collator = Collator.getInstance(Locale.getDefault());
        try {
            if (cur == null || cur.getCount() == 0) {
                if (type == -1) {
                    return false;
                }
                ContentValues values = new ContentValues();
                values.put("_id", Long.valueOf(buddy.getBuddyId()));
                values.put("type", type);
                values.put("created", millis + createdSequence++);
                values.put("lu", millis);
                values.put("ls", buddy.getLastSeen());
                values.put("dis", Integer.MAX_VALUE);
                values.put("ns", bytesToLong(collator.getCollationKey(buddy.getBestName(context)).toByteArray()));
                cr.insert(PhonebookPadContract.CONTENT_URI, values);
                return true;
            } else {
                cur.moveToFirst();
                ContentValues values = new ContentValues();
                if (type == -1) {
                    values.put("lu", millis);
                } else {
                    values.put("lu", millis);
                    values.put("ls", buddy.getLastSeen());
                    values.put("dis", Integer.MAX_VALUE);
                    values.put("ns", bytesToLong(collator.getCollationKey(buddy.getBestName(context)).toByteArray()));
                }
                cr.update(PhonebookPadContract.CONTENT_URI, values, where, whereArgs);
                return false;
            }
        } finally {
            if (cur != null) {
                try {
                    cur.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Delegates to a new MessageSender; the read-receipt Uri lets the sender tie the card to a
     * stored message row.
     */
    public static void sendContactCard(Activity ctx,
                                       String user_hino,
                                       String user_name,
                                       int gender,
                                       boolean urgent,
                                       Uri readReceipt) {
        MessageSender chatProvider = new MessageSender(ctx);

        chatProvider.sendCard(ctx, user_name, user_hino, gender, urgent, readReceipt);
    }

    /**
     * Types 0 and 28 become text requests, 1 a link request, 3 a photo request and 12 a command
     * request; any other type returns null. For a command, a fixed suffix string is appended to
     * the stripped message before sending.
     */
    private static SendMessageRequest createSendRequest(ServerStub stub, Context context, String from, String id,
                                                        String msg, long ts, boolean urgent, boolean flag) {
        int type = MessageParser.getMessageType(msg);
        if (type != 0) {
            if (type == 1) {
                return new SendLinkRequest(context, id, MessageParser.getFirstPart(msg), MessageParser.parseAfterTilde(msg), ts);
            }
            if (type == 3) {
                return new SendPhotoRequest(context, id, MessageParser.parsePicFileName(msg), ts);
            }
            if (type == 12) {
                return new SendCommandRequest(context, id, from,
                        MessageParser.stripCodePrefix(msg) + "_8efb080a92149c30b927931e46d2a7f81fda86b1", ts, urgent, flag);
            }
            if (type != 28) {
                return null;
            }
        }
        return new SendTextRequest(context, id, msg, null, ts, flag);
    }

    /**
     * Finds the stored row by (id.hashCode(), ts) and reads its note from index 1. It then scans
     * all of that chat's rows with MessageParser.hasPendingRows to compute the flag given to the
     * request. Returns null when the row is missing, the type is unsupported, or anything throws.
     */
    public static SendMessageRequest retrieveMsgByTS(ServerStub stub, Context context, String from,
                                                            ContentResolver cr, String id, long ts, boolean urgent) {
        Cursor cursor = null;
        Cursor chatCursor = null;
        try {
            final Uri uri = AimPadContract.CONTENT_URI;
            cursor = cr.query(uri, noteProjection,
                    "title=" + id.hashCode() + " AND created=" + ts, null, "_id ASC");
            if (cursor == null || cursor.getCount() == 0) {
                LogUtil.logError(TAG, "ERROR no such msgs in retrieveMsgByTS!");
                return null;
            }
            cursor.moveToFirst();
            final String msg = cursor.getString(1);
            chatCursor = cr.query(uri, ChatActivity.MESSAGE_PROJECTION, "title=" + id.hashCode(), null, "_id ASC");
            final boolean flag = MessageParser.hasPendingRows(chatCursor);
            return createSendRequest(stub, context, from, id, msg, ts, urgent, flag);
        } catch (Exception e) {
            LogUtil.logErrorWithException(TAG, "ERROR in retrieveMsgByTS", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (chatCursor != null) {
                chatCursor.close();
            }
        }
        return null;
    }

    /**
     * (title, created) acts as a unique key. When a row with that pair exists, false is returned
     * and nothing is written. Otherwise the row is inserted and the recent entry refreshed, so a
     * retried insert with the same timestamp writes once.
     */
    public static boolean insertMessageIfNew(ContentResolver cr, String toId, String msg, short read, long cur) {
        int title = toId.hashCode();
        Uri uri = AimPadContract.CONTENT_URI;
        Cursor cursor = cr.query(uri, noteProjection,
                "title=" + title + " AND created=" + cur, null, "_id ASC");
        try {
            if (cursor != null && cursor.getCount() != 0) {
                return false;
            }
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("note", msg);
            values.put("myself", read);
            values.put("created", cur);
            cr.insert(uri, values);
            refreshRecentProvider(cr, toId, read, cur);
            return true;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static void refreshRecentProvider(ContentResolver cr, String id, short read, long cur) {
        // These two ids are never written to the recent table.
        if (TextUtils.equals(id, "chatgpt") || TextUtils.equals(id, "chatgpt_history")) {
            return;
        }
        // Inserts a recent row if none exists. Otherwise it overwrites only when the stored
        // created is not newer, so an older message arriving late cannot replace a newer one. For
        // example, stored 2000 with incoming 1500 is skipped, while incoming 2000 overwrites. The
        // id must parse as a Long for an insert; failures are logged.
        String where = "_id=?";
        String[] whereArgs = new String[]{id};
        Cursor cursor = cr.query(RecentPadContract.CONTENT_URI, createdProjection, where, whereArgs, "created DESC");
        try {
            if (cursor == null || cursor.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put("_id", Long.valueOf(id));
                values.put("myself", read);
                values.put("created", cur);
                cr.insert(RecentPadContract.CONTENT_URI, values);
            } else {
                cursor.moveToFirst();
                if (cursor.getLong(0) <= cur) {
                    ContentValues values = new ContentValues();
                    values.put("myself", read);
                    values.put("created", cur);
                    cr.update(RecentPadContract.CONTENT_URI, values, where, whereArgs);
                }
            }
        } catch (Exception e) {
            LogUtil.logErrorWithException(TAG, "ERROR in refreshRecentProvider", e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The same duplicate rule and recent refresh as insertMessageIfNew, with the tag stored in tm.
     */
    public static boolean insertMessageWithTag(ContentResolver cr, String id, String msg, short read, long cur, String tag) {
        int title = id.hashCode();
        Uri uri = AimPadContract.CONTENT_URI;
        Cursor cursor = cr.query(uri, noteProjection,
                "title=" + title + " AND created=" + cur, null, "_id ASC");
        try {
            if (cursor != null && cursor.getCount() != 0) {
                return false;
            }
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("note", msg);
            values.put("myself", read);
            values.put("created", cur);
            values.put("tm", tag);
            cr.insert(uri, values);
            refreshRecentProvider(cr, id, read, cur);
            return true;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
    }


    public static boolean insertMessage(Context context, String id, String msg, short myself, long created) {
        final ContentResolver cr = context.getContentResolver();
        return insertMessageIfNew(cr, id, msg, myself, created);
    }

    /**
     * Each GroupMsg field goes to the column shown, and status is 6 for the user's own messages
     * and 1 otherwise. The loop keeps the message with the largest msgId and passes its content
     * and msgId to refreshRecentProvider. If every msgId is 0 or less, newMsg stays null. An empty
     * list writes nothing.
     */
    public static void bulkInsertGroupMessages(ContentResolver cr, String mine, List<GroupMsg> msgs) {
        final int len = msgs.size();
        if (len > 0) {
            ContentValues[] cvs = new ContentValues[len];
            String newMsg = null;
            long newMpid = 0;
            for (int i = 0; i < len; ++i) {
                final GroupMsg msg = msgs.get(i);
                final ContentValues values = new ContentValues();
                values.put("title", msg.content);
                values.put("note", msg.senderName);
                values.put("myself", mine.equals(msg.senderId) ? (short) 6 : (short) 1);
                values.put("created", msg.msgId);
                values.put("sender", msg.senderId);

                values.put("mid", msg.time);
                cvs[i] = values;
                if (msg.msgId > newMpid) {
                    newMsg = msg.content;
                    newMpid = msg.msgId;
                }

            }
            cr.bulkInsert(GroupPadContract.CONTENT_URI, cvs);
            refreshRecentProvider(cr, newMsg, (short) -1, newMpid);
        }
    }

    public static void sendFeedbackEmail(Activity ctx) {
        String emails[] = new String[1];
        emails[0] = ctx.getString(R.string.support_email);
        String id = OptionStore.getCurrentId(ctx);

        // This constant is passed only as the first argument of LoginRequest.encryptRequest.
        String title = "H5JD0vXoo+Q6BjEDdSy6C8Pvpp/24znbw37Z5TEJ+vgdYKFzUcIrVzuggirFPewcli3rbXwrRxeI781weefqYw==";

        // The plain body is id, millis, version code and "a", joined by underscores; for example,
        // id "42", millis 1000 and version 7 give "42_1000_7_a". That text is encrypted, then
        // prefixed with a readable label, and title is reused for the localized subject.
        StringBuilder sb = new StringBuilder(id == null ? "" : id);
        sb.append('_').append(System.currentTimeMillis());
        sb.append('_').append(Util.getVersionCode(ctx));
        sb.append("_a");
        sb = new StringBuilder(LoginRequest.encryptRequest(title, sb.toString()));
        sb.insert(0, "Suggestions & Feedback: ");
        title = ctx.getString(R.string.feedback);
        Util.sendFeedbackEmail(ctx, title, sb.toString(), emails[0]);
    }

    /**
     * Trims the input and shows a toast when it is empty. When either the server stub or the
     * device network is offline, the failure callback runs at once. Otherwise the report is sent
     * on the executor so the UI thread is not blocked.
     */
    private static void onReportGroupPositive(final View v, Group g, Activity ctx, DialogInterface dialog, int which) {
        final String text = ((EditText) v.findViewById(R.id.et)).getText().toString().trim();
        if (text != null && text.length() > 0) {
            final String grpid = g.getGroupId();
            final TaskCallback.TaskCallbackStub cb = new ReportCallback(ctx);
            if (!ServerStub.isConnected() || !Util.isNetworkConnected(ctx)) {
                ServerStub.notifyRequestFailed(ctx, cb);
            } else {
                ServerStub.executor.execute(() -> submitGroupReport(grpid, text, cb, ctx));

            }
        } else {
            Util.showShortToastRes(ctx, R.string.group_error_should_not_be_empty);
        }
    }

    /**
     * AlertDialog buttons dismiss the dialog on their own, so cancel needs no code here.
     */
    private static void onDialogNegative(DialogInterface dialog, int which) {
    }

    private static void onShareOptionSelected(Activity ctx, String[] items, String subject, String shareText, int adChannel, DialogInterface dialog, int which) {
        Util.launchPrompt(ctx, items[which], subject, shareText, adChannel);
    }

    /**
     * Passes the help URL from the Tracking application object and the help plugin name as extras.
     */
    public static void openSafetyTips(Activity ctx) {
        final Intent intent = new Intent(ctx, SafetyTipsActivity.class);
        intent.putExtra("live.aha.dt", ((Tracking) ctx.getApplicationContext()).getHelpUrl());
        intent.putExtra("live.aha.dt2", ctx.getString(R.string.plugin_sayhihelp));
        ctx.startActivity(intent);
        NavTransitions.overrideSlideTransition(ctx);
    }

    /**
     * Request code 1221 lets the caller recognise the result; frame type and transition travel as
     * extras.
     */
    public static void openLuckyRotate(Activity ctx, int frameType, int transition) {


        Intent intent = new Intent(ctx, LuckyRotateTestActivity.class);
        intent.putExtra("live.aha.dt", frameType);
        intent.putExtra("live.aha.dt2", transition);
        ctx.startActivityForResult(intent, 1221);

    }

    /**
     * Uses request code 997 for the settings screen the rationale may open.
     */
    public static void showPermissionDialog(Activity ctx, String msg) {
        showPermissionRationale(ctx, msg, 997);
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. OK opens this package's app details
     * settings for result with requestCode, and Cancel finishes the activity.
     */
    public static void showPermissionRationale(final Activity activity, String message, final int requestCode) {
        new MessageAlertBuilder(activity, 0).setTitle(R.string.notice).setMessage(message).
                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", "live.hala", null);
                        intent.setData(uri);
                        activity.startActivityForResult(intent, requestCode);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        }).setCancelable(false).show();
    }

    /**
     * Decodes twice, because the bounds-only pass uses up its stream. The first pass gets the
     * image size, and calculateSampleSize then targets 840 by 840. If the stored rotation is
     * positive, the bitmap is rotated and the original recycled. The result is written as JPEG
     * quality 100 to avatar.jpg in app-specific external storage, replacing the previous file, and
     * its path goes to the crop activity. IOException reaches the caller.
     */
    public static void cropAvatar(Activity ctx, Uri imageUri, ActivityResultLauncher launcher) throws IOException {
        Intent cropIntent = new Intent(ctx, CropImageActivity.class);
        ContentResolver cr = ctx.getContentResolver();
        BitmapFactory.Options cropOptions = new BitmapFactory.Options();
        cropOptions.inJustDecodeBounds = true;
        cropOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeStream(cr.openInputStream(imageUri), null, cropOptions);

        int sampleSize = Util.calculateSampleSize(cropOptions, 840, 840);

        cropOptions.inJustDecodeBounds = false;
        cropOptions.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeStream(cr.openInputStream(imageUri), null, cropOptions);

        int angle = Util.readImageRotation(ctx, imageUri);

        if (angle > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);

            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            bitmap = rotatedBitmap;
        }
        File saveFile = new File(ctx.getExternalFilesDir(null), "avatar.jpg");
        OutputStream outStream = new BufferedOutputStream(new FileOutputStream(saveFile));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
        outStream.close();

        cropIntent.putExtra("image-path", Uri.fromFile(saveFile).getPath());
        cropIntent.putExtra("scale", true);
        launcher.launch(cropIntent);
    }

    /**
     * Gives each command its own created value, cur + i, so the rows stay unique and ordered. For
     * example, cur 1000 with three commands gives 1000, 1001 and 1002, and the recent entry is
     * refreshed with 1002. There is no duplicate check, and an empty list refreshes with cur - 1.
     */
    public static void bulkInsertMessages(ContentResolver cr, String id, List<String> cmds, short read, long cur) {
        final int len = cmds.size();
        ContentValues[] cvs = new ContentValues[len];
        for (int i = 0; i < len; ++i) {
            String msg = cmds.get(i);
            ContentValues values = new ContentValues();
            values.put("title", id.hashCode());
            values.put("note", MessageParser.buildOfflineUrl(msg));
            values.put("myself", read);
            values.put("created", cur + i);
            cvs[i] = values;
        }
        cr.bulkInsert(AimPadContract.CONTENT_URI, cvs);
        refreshRecentProvider(cr, id, read, cur + len - 1);
    }

    public static void insertGroupShortcut(Context context, Group g) {
        addGroupShortcut(context, g);
    }

    public static void addStampImage(final Activity ctx, final ImageView iv, String stamp) {
        loadStampImage(ctx, iv, stamp);
    }

    public static void loadStampImage(final Activity ctx, final ImageView iv, String stamp) {
        if (stamp.startsWith("W://STAMP_")) {
            stamp = stamp.substring(10);
        }
        int idx = stamp.indexOf('_');
        if (idx > -1) {
            final String pluginName = stamp.substring(0, idx);
            String pkg = "com.renlevik.plugin." + pluginName;
            if (isPackageInstalled(ctx, pkg)) {
                iv.setImageDrawable(ThemeHelper.loadScaledDrawable(ctx, pkg, stamp, R.drawable.zwink, ThemeHelper.imageCache));
            } else {
                HashMap cache = ThemeHelper.imageCache;
                if (cache.containsKey(stamp)) {
                    iv.setImageDrawable((Drawable) cache.get(stamp));
                } else {
                    try {
                        FileInputStream in = ctx.openFileInput(stamp);
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), bitmap);
                        cache.put(stamp, drawable);
                        iv.setImageDrawable(drawable);
                    } catch (Exception e) {
                        LogUtil.logErrorWithException(TAG, "ERROR res not found here", e);
                        try {
                            final String stampName = stamp;
                            // download the stamp in the background, then show it
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Util.downloadStamp(ctx, pluginName, stampName);
                                        FileInputStream in1 = ctx.openFileInput(stampName);
                                        Bitmap bitmap1 = BitmapFactory.decodeStream(in1);
                                        in1.close();
                                        final BitmapDrawable drawable1 = new BitmapDrawable(ctx.getResources(), bitmap1);
                                        ThemeHelper.imageCache.put(stampName, drawable1);
                                        ctx.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                iv.setImageDrawable(drawable1);
                                            }
                                        });
                                    } catch (Exception e1) {
                                        ctx.runOnUiThread(() -> iv.setImageDrawable(ctx.getDrawable(R.drawable.zwink)));
                                    }
                                }
                            }).start();
                        } catch (Exception e2) {
                            iv.setImageDrawable(ctx.getDrawable(R.drawable.zwink));
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors loadStampImage but sets a background and uses colorCache. The first ten characters
     * of msg are always dropped, without checking a prefix.
     */
    public static void loadStampBackground(final Activity ctx, final TextView tv, String msg) {
        final String stamp = msg.substring(10);
        int idx = stamp.indexOf('_');
        if (idx > -1) {
            final String pluginName = stamp.substring(0, idx);
            String pkg = "com.renlevik.plugin." + pluginName;
            if (isPackageInstalled(ctx, pkg)) {
                tv.setBackgroundDrawable(ThemeHelper.loadScaledDrawable(ctx, pkg, stamp, R.drawable.zwink, ThemeHelper.colorCache));
            } else {
                HashMap cache = ThemeHelper.colorCache;
                if (cache.containsKey(stamp)) {
                    tv.setBackgroundDrawable((Drawable) cache.get(stamp));
                } else {
                    try {
                        FileInputStream in = ctx.openFileInput(stamp);
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), bitmap);
                        cache.put(stamp, drawable);
                        tv.setBackgroundDrawable(drawable);
                    } catch (Exception e) {
                        LogUtil.logErrorWithException(TAG, "ERROR res not found here", e);
                        try {
                            // download the stamp in the background, then show it
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Util.downloadStamp(ctx, pluginName, stamp);
                                        FileInputStream in1 = ctx.openFileInput(stamp);
                                        Bitmap bitmap1 = BitmapFactory.decodeStream(in1);
                                        in1.close();
                                        final BitmapDrawable drawable1 = new BitmapDrawable(ctx.getResources(), bitmap1);
                                        ThemeHelper.colorCache.put(stamp, drawable1);
                                        ctx.runOnUiThread(() -> tv.setBackground(drawable1));
                                    } catch (Exception e1) {
                                        ctx.runOnUiThread(() -> tv.setBackground(ctx.getDrawable(R.drawable.zwink)));
                                    }
                                }
                            }).start();
                        } catch (Exception e2) {
                            tv.setBackground(ctx.getDrawable(R.drawable.zwink));
                        }
                    }
                }
            }
        }
    }

    /**
     * A report dialog with two buttons. OK with empty text shows a toast and keeps the dialog
     * open, and with no network it returns silently and stays open. Otherwise it loads the current
     * user's chat history and sends a ReportRequest on the executor. It then dismisses itself
     * without waiting for the request, whose outcome is only logged.
     */
    private static final class ReportAbuseDialog extends Dialog implements View.OnClickListener {

        private final Activity ctx;

        public ReportAbuseDialog(Activity ctx) {
            super(ctx, R.style.dialog);
            Util.setDialogDimAmount(this, 0.65f);
            this.ctx = ctx;
            setupButtons();
            setCancelable(true);
            setCanceledOnTouchOutside(true);
        }

        private void setupButtons() {
            ThemeHelper.setDialogContent(this, R.layout.z_dialog_report_abuse);
            findViewById(android.R.id.button1).setOnClickListener(this);
            findViewById(android.R.id.button2).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case android.R.id.button1:
                    final String text = ((EditText) findViewById(R.id.et))
                            .getText().toString().trim();
                    // Read when the button is clicked, so the report goes to whichever user
                    // setCurrentUser stored last.
                    final String currentUser = getCurrentUser();
                    if (text == null || text.length() <= 0) {
                        Util.showShortToastRes(ctx, R.string.group_error_should_not_be_empty);
                        return;
                    }
                    final String encoded = Util.loadChatHistory(
                            ctx,
                            currentUser);
                    if (!Util.isNetworkConnected(ctx)) {
                        return;
                    }

                    ServerStub.executor.execute(new Runnable() {

                        @Override
                        public void run() {
                            if (new ReportRequest(ctx,
                                    currentUser,
                                    encoded)
                                    .execute() == 0) {
                                LogUtil.logInfo(TAG, "abuse report succeed");
                            } else {
                                LogUtil.logError(TAG, "ERROR in report abuse!!");
                            }
                        }
                    });

                    // onClick already runs on the UI thread, so runOnUiThread executes this block
                    // at once. The success toast appears only when IMWrapper reports a login.
                    ctx.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                IMWrapper.getInstance();
                                if (IMWrapper.isLoggedIn()) {
                                    Util.showLongToastRes(ctx, R.string.abuse_submitted);
                                }
                                dismissDialog();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    });
                    break;
                case android.R.id.button2:
                    dismissDialog();
                    break;
            }
        }

        /**
         * Swallows exceptions from dismiss(), for example when the window is already gone.
         */
        private void dismissDialog() {
            try {
                dismiss();
            } catch (Exception ignore) {
            }
        }
    }

    public static Dialog createReportDialog(Activity ctx) {
        return new ReportAbuseDialog(ctx);
    }

    static String getCurrentUser() {
        return currentUser;
    }

    /**
     * The gender extra is added only when the buddy id is null or empty, so the history screen has
     * something to go on without an id.
     */
    public static void openHistory(Activity ctx, Buddy buddy, int gender) {
        final Intent i = new Intent(ctx, HistoryActivity.class);
        i.putExtra("live.aha.dt", buddy.getBuddyId());
        if (buddy.getBuddyId() == null || buddy.getBuddyId().length() == 0) {
            i.putExtra("live.aha.dt3", gender);
        }
        ctx.startActivity(i);
        NavTransitions.overrideSlideTransition(ctx);
    }

    /**
     * The Group is cast to Parcelable to go into the intent; a Group that is not Parcelable throws
     * here. Request code 1236.
     */
    public static void openGroupMemberList(Activity ctx, Group g) {
        final Intent i = new Intent(ctx, GroupMemberListActivity.class);
        i.putExtra("live.aha.dt", (Parcelable) g);
        ctx.startActivityForResult(i, 1236);
    }

    static void setRequestInFlight(boolean b) {
        requestInFlight = b;
    }

    /**
     * Allows one request at a time: a call returns while requestInFlight is set, and the callback
     * clears it first. On success, "d" and "ts" come from the JSON reply, a type-1 message row is
     * recorded at that time, a ProfileOthersNewActivity caller is finished, and a contact card is
     * sent with that row's Uri. Error 201 shows the not-in-friend-list toast, and other codes show
     * the raw number.
     */
    public static void openProfileIfFriend(final Activity ctx, final Buddy user,
                                  final boolean urgent) {
        if (user == null) return;
        if (requestInFlight) return;
        requestInFlight = true;
        CallFriendRequest.callFriend(ctx, user.getBuddyId(), urgent, new UpdateListener() {
            @Override
            public void onUpdate(int err, Object extra) {
                try {
                    setRequestInFlight(false);
                    if (err == 0) {
                        JSONObject json = (JSONObject) extra;
                        final String name = json.getString("d");
                        long requestTime = json.getLong("ts");
                        final Uri n = resolveMessageUri(ctx.getContentResolver(),
                                user.getBuddyId(),
                                true,
                                1,
                                requestTime, null);
                        if (ctx instanceof ProfileOthersNewActivity) {
                            ctx.finish();
                        }
                        sendContactCard(ctx, user.getBuddyId(), name, 1, urgent, n);
                    } else if (err == 201) {
                        Util.showLongToastRes(ctx, R.string.error_not_in_user_friend_list);
                    } else {
                        Util.showLongToast(ctx, "ERROR:" + err);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shared by all callers of openProfileIfFriend; it is set before the request and cleared
     * through setRequestInFlight in the callback.
     */
    private static boolean requestInFlight;

}
