/*
 * Static helpers that keep the app's settings and small state in several SharedPreferences files,
 * the default preferences and two Java-serialized list files, with in-memory caches in front of
 * some reads (notify flags, the effect map, the current id, recent chats and a pixel size).
 * Readers and writers of the same setting pair up by sharing a key, so a reader sees what its
 * writer stored, or a fixed default when nothing was stored. The caches stay in step only when
 * writes go through this class, and clearData wipes most stored values and empties the caches. The
 * quiet-hours window is packed into one int by savePackedTime, unpacked by getTimeWindow and
 * tested by isInQuietHours.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melrabex.chatroulette.structs.MyProfile;
import com.velbetro.sayhi.IMWrapper;

import app.match.RequestCache;
import app.theme.ThemeHelper;

import androidx.core.util.AtomicFile;

import notesdb.AimPadContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import chat.model.VideoEffect;

import app.util.Util;

import app.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract with only static members, so it is used without creating instances.
 */
public abstract class OptionStore {

    public static void reset(Context context) {
    }

    /**
     * Maps a notify id to a Boolean; isNotifyOn and setNotify fill it and clearData empties it.
     */
    private static HashMap notifyCache = new HashMap();
    /**
     * Null until loadRecentChats first runs; after that, it is the same list instance handed to
     * every caller, so a change one caller makes is seen by the others.
     */
    private static List recentChats;
    /**
     * Parsed form of the stored effect map; getEffects fills it lazily, saveEffect edits it and
     * writes it back whole, and clearData sets it to null so the next read parses again.
     */
    private static JSONObject cachedEffects = null;

    /**
     * The -1 default works as a marker: a launch count that was stored as 0 still counts as
     * launched, while getLaunchCount reports 0 for both cases.
     */
    public static boolean isFirstLaunch(Context context) {
        return context.getSharedPreferences("rxs", Context.MODE_PRIVATE).getInt("rLaN", -1) == -1;
    }

    /**
     * Each group has its own key, the group id appended to a fixed prefix, and notifications
     * default to on.
     */
    public static boolean isGroupNotifyOn(Context context, String groupId) {
        return context.getSharedPreferences("srxRmt", Context.MODE_PRIVATE).getBoolean("GrpNtf" + groupId, true);
    }

    /**
     * Held only in memory, so it goes back to false whenever the process starts again.
     */
    private static boolean active;

    public static boolean isActive() {
        return active;
    }

    /**
     * Turns each time into hour*256+minute, which lets a single int comparison order (hour,
     * minute) pairs. The result is false when no window is stored or when anything throws.
     */
    public static boolean isInQuietHours(Context context) {
        try {
            int[] packedTime = getTimeWindow(context);
            if (packedTime == null) {
                return false;
            }
            int startHour = packedTime[0];
            int startMin = packedTime[1];
            int endHour = packedTime[2];
            int endMin = packedTime[3];
            int timeInc = 24;
            // a window ending before it starts runs past midnight
            int toStart = (endHour << 8) + endMin < (startHour << 8) + startMin ? endHour + timeInc : endHour;
            Calendar calendar = Calendar.getInstance();
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            int currentMin = calendar.get(Calendar.MINUTE);
            // A time before the start is taken as belonging to the next day, so it is lined
            // up with an end moved past 24.
            if ((currentHour << 8) + currentMin < (startHour << 8) + startMin) {
                currentHour = currentHour + timeInc;
            }
            // Example, window 22:30–06:15: the end 6*256+15=1551 is below the start
            // 22*256+30=5662, so the end becomes 30*256+15=7695. At 01:00 the value 256 is below
            // 5662 and so becomes 25*256=6400, which lies between 5662 and 7695, giving true. At
            // 12:00 the value becomes 36*256=9216, which is past 7695, giving false.
            return ((currentHour << 8) + currentMin) >= ((startHour << 8) + startMin) && ((currentHour << 8) + currentMin) <= ((toStart << 8) + endMin);
        } catch (Exception e) {
            LogUtil.logException("Option", e);
            return false;
        }
    }

    /**
     * Results are cached per id after the first read. Only setNotify and clearData keep the cache in
     * step with what is stored. A missing key counts as on.
     */
    public static boolean isNotifyOn(Context context, String notifyId) {
        if (notifyCache.containsKey(notifyId)) {
            return ((Boolean) notifyCache.get(notifyId)).booleanValue();
        }
        boolean isOn = context.getSharedPreferences("rxs", Context.MODE_PRIVATE).getBoolean("N" + notifyId, true);
        notifyCache.put(notifyId, Boolean.valueOf(isOn));
        return isOn;
    }

    /**
     * getSessionId returns "" when nothing is saved, so an empty argument matches that state and a
     * null argument never matches.
     */
    public static boolean isSameSessionId(Context context, String sessionId) {
        return getSessionId(context).equals(sessionId);
    }

    /**
     * Stores the current wall-clock millis; any exception is dropped without logging.
     */
    public static void saveDbTimestamp(Context context) {
        try {
            Editor editor = context.getSharedPreferences("srxRmt", Context.MODE_PRIVATE).edit();
            editor.putLong("corgdb", System.currentTimeMillis());
            editor.apply();
        } catch (Exception e) {
        }
    }

    public static void saveBackground(Context context, String noteId, String bkg) {
        context.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit().putString("BkG" + noteId, bkg).apply();
    }

    public static void saveSyncKey(Context context, int syncKey) {
        context.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit().putInt("syCKey", syncKey).apply();
    }

    /**
     * The display name is written only when it is non-empty. The user type is written only when it
     * is not -1 and differs from the stored value, whose default is 0. The result is false on
     * every path.
     */
    public static boolean saveUserInfo(Context context, String newDisplayName, long userType) {
        long oldUserType;
        SharedPreferences sp = context.getSharedPreferences("rxs", Context.MODE_PRIVATE);
        oldUserType = sp.getLong("usrTye", 0L);
        Editor editor = sp.edit();
        if (newDisplayName != null && newDisplayName.length() > 0) {
            editor.putString("displayName", newDisplayName);
        }
        if (!(userType == -1 || oldUserType == userType)) {
            editor.putLong("usrTye", userType);
        }
        editor.apply();
        return false;
    }

    public static void saveSendTime(Context context, long time) {
        try {
            context.getSharedPreferences("srxRmt", Context.MODE_PRIVATE).edit().putLong("sendSp", time).apply();
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the stored value rising: it is written only when the new value is strictly greater,
     * and the result tells whether it was written. With 100 stored, 100 returns false and 150
     * returns true and stores 150; with nothing stored, any value at or below 0 is refused.
     */
    public static boolean advanceLastSeen(Context context, long at) {
        SharedPreferences sp = context.getSharedPreferences("rxs", Context.MODE_PRIVATE);
        if (sp.getLong("lZu", 0L) >= at) {
            return false;
        }
        sp.edit().putLong("lZu", at).apply();
        return true;
    }

    /**
     * A null or empty list writes nothing, so any earlier file is kept. The lock is the Context
     * object, which is the same lock loadMyGroupList takes, so the two only exclude each other
     * when callers pass the same instance. Every element must be Serializable, or writeObject
     * throws, and that error is logged.
     */
    public static void saveMyGroupList(Context context, List list) {
        if (list != null && list.size() != 0) {
            synchronized (context) {
                ObjectOutputStream oos = null;
                AtomicFile af;
                FileOutputStream fos;
                try {
                    LogUtil.logInfo("Option", "into setMyGroupList!!!");
                    File f = context.getFileStreamPath("rgrp.dat");
                    if (!f.exists()) {
                        f.createNewFile();
                    }
                    af = new AtomicFile(f);
                    fos = af.startWrite();
                    oos = new ObjectOutputStream(fos);
                    oos.writeObject(list);
                    fos.close();
                    af.finishWrite(fos);
                    LogUtil.logInfo("Option", "setMyGroupList finished");
                } catch (Exception ex) {
                    LogUtil.logErrorWithException("Option", "ERROR here in saveRecentChat!", ex);
                } finally {
                    // The object stream is flushed and closed here on every path, and errors from
                    // closing are ignored.
                    try {
                        if (oos != null) {
                            oos.flush();
                            oos.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public static void saveMyProfile(Context context, MyProfile profile) {
        try {
            SharedPreferences sp = context.getSharedPreferences("rxp", Context.MODE_PRIVATE);
            JSONObject save = new JSONObject(sp.getString("mYpIL", null));
            sp.edit().putString("mYpIL", save.toString()).apply();
        } catch (Exception e) {
            LogUtil.logErrorWithException("Option", "ERROR in saveMyProfile!!", e);
        }
    }

    /**
     * The entry is stored under a key built from the current user id, so each account keeps its
     * own. Nothing is saved when no id is known. A null value passed to the org.json put removes
     * that field, and getRecentEntry then reads it back as "".
     */
    public static void saveRecentEntry(Context context, String eventName, String imageUrl) {
        String myId = getCurrentId(context);
        if (!TextUtils.isEmpty(myId)) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("n", eventName);
                obj.put("img", imageUrl);

                context.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit().putString("vmRecent" + myId, obj.toString()).apply();

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * isAcceptDelete reads this back with a default of false.
     */
    public static void setAcceptDelete(Activity activity, boolean accept) {
        activity.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit().putBoolean("aCcDel", accept).apply();
    }

    /**
     * Written to the default preferences rather than the named file, so clearData leaves it alone;
     * isExitClearLoc defaults to true.
     */
    public static void setExitClearLoc(Context context, boolean clear) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("nTf", clear).apply();
        } catch (Exception ex) {
            LogUtil.logErrorWithException("Option", "ERROR in setExitClearLoc", ex);
        }
    }

    /**
     * Writes every login field in one commit; storing the launch count also makes isFirstLaunch
     * false. The login id goes to the key that getCurrentId reads, but cachedId is not touched, so
     * a value that was cached earlier is still returned until saveCurrentId or clearData runs.
     */
    public static void saveLoginState(Activity activity, int launchCount, String userName, String displayName, int gender, String loginId) {
        Editor editor = activity.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit();
        editor.putString("fW", displayName);
        editor.putInt("gender", gender);
        editor.putString("hiNo", loginId);
        editor.putString("fU", userName);
        editor.putInt("rLaN", launchCount);
        editor.apply();
    }

    public static void setGroupNotify(Context context, boolean on, String groupId) {
        context.getSharedPreferences("srxRmt", Context.MODE_PRIVATE).edit().putBoolean("GrpNtf" + groupId, on).apply();
    }

    /**
     * Stored per user id, and skipped when no id is known; hasNewVmMessage reads it back.
     */
    public static void setVmRecentNew(Context context, boolean isNew) {
        String myId = getCurrentId(context);
        if (!TextUtils.isEmpty(myId)) {
            context.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit().putBoolean("vmRnew" + myId, isNew).apply();
        }
    }

    public static void saveLocation(Context context, String latt, String longi) {
        try {
            Editor editor = context.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit();
            editor.putString("icL", latt);
            editor.putString("iCX", longi);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setActive(boolean active) {
        OptionStore.active = active;
    }

    /**
     * Writes the name only while the key is absent, so the first non-empty name wins. It can be
     * set again only after clearData has wiped the file.
     */
    public static void saveOnce(Context context, String displayName) {
        if (displayName != null && displayName.length() > 0 && !context.getSharedPreferences("rxs", Context.MODE_PRIVATE).contains("SsDi")) {
            context.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit().putString("SsDi", displayName).apply();
        }
    }

    /**
     * Loads the cache first, so the edit lands on top of the stored map. A null effect clears the
     * whole map. A null, empty or "cancel" name drops that id, and any other name maps the id
     * string to it. Example: {"3":"blur"} plus id 5 named "sepia" gives {"3":"blur","5":"sepia"};
     * then id 3 named "cancel" gives {"5":"sepia"}.
     */
    public static void saveEffect(Context context, VideoEffect vEffect) {
        try {
            if (cachedEffects == null) {
                getEffects(context);
            }
            SharedPreferences sp = context.getSharedPreferences("rxs", Context.MODE_PRIVATE);
            if (vEffect == null) {
                cachedEffects = new JSONObject();
                sp.edit().remove("mEf").apply();
                return;
            }
            int id = vEffect.getId();
            String name = vEffect.getName();
            if (name == null || name.length() == 0 || name.equals("cancel")) {
                cachedEffects.remove(String.valueOf(id));
            } else {
                cachedEffects.put(String.valueOf(id), name);
            }
            sp.edit().putString("mEf", cachedEffects.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cache is updated together with the stored value, which keeps isNotifyOn consistent
     * without a reread.
     */
    public static void setNotify(Context context, String noteId, boolean on) {
        notifyCache.put(noteId, Boolean.valueOf(on));
        context.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit().putBoolean("N" + noteId, on).apply();
    }

    public static void setCalendarOff(Context context, boolean off) {
        context.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit().putBoolean("OffCal", off).apply();
    }

    /**
     * Last id read or saved; getCurrentId and saveCurrentId fill it and clearData resets it.
     */
    private static String cachedId;

    /**
     * The logout hash and key pack are read before the wipe, because clear drops them.
     * SharedPreferences applies an editor's clear before that editor's puts, so the shortcut flag
     * and the kept values survive the commit. Two other preference files are emptied and the data
     * files are deleted. The default preferences and the session-id file are not touched.
     */
    public static void clearData(Context context) {
        LogUtil.logInfo("Option", "into clear data!!");
        SharedPreferences sp = context.getSharedPreferences("rxs", Context.MODE_PRIVATE);
        String logoOutHash = sp.getString("lgoutHN", null);
        String keyPack = getKeyPack(context);
        Editor editor = sp.edit();
        editor.clear();
        editor.putBoolean("sctC", true);
        if (logoOutHash != null) {
            editor.putString("lgoutHN", logoOutHash);
        }
        if (keyPack != null && keyPack.length() > 0) {
            editor.putString("skpk8", keyPack);
        }
        editor.apply();
        context.getSharedPreferences("rxp", Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences("srxRmt", Context.MODE_PRIVATE).edit().clear().apply();
        context.deleteFile("rchats.dat");
        context.deleteFile("rgrp.dat");
        cachedId = null;
        // The other caches are dropped too, so later reads start from the cleared data.
        notifyCache.clear();
        cachedEffects = null;
        recentChats = null;
        IMWrapper.clearFlagCache();
        RequestCache.setCached(null);
        File f = context.getFileStreamPath("rgrp.dat");
        if (f.exists()) {
            f.delete();
        }
    }

    public static void saveReferer(Context context, String referer) {
        context.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit().putString("referer", referer).apply();
    }

    public static void clearReferer(Context context) {
        context.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit().remove("referer").apply();
    }

    public static void saveScPassword(Context context, String pass) {
        context.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit().putString("scPswd", pass).apply();
    }

    public static String getBackground(Context context, String noteId) {
        return context.getSharedPreferences("rxs", Context.MODE_PRIVATE).getString("BkG" + noteId, "");
    }

    public static void saveSessionId(Context context, String sessionId) {
        context.getSharedPreferences("srmt", Context.MODE_PRIVATE).edit().putString("sId", sessionId).apply();
    }

    public static int getSyncKey(Context context) {
        return context.getSharedPreferences("rxs", Context.MODE_PRIVATE).getInt("syCKey", -1);
    }

    public static void setShortcutCreated(Context context) {
        try {
            Editor editor = context.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit();
            editor.putBoolean("sctC", true);
            editor.apply();
        } catch (Exception ex) {
            LogUtil.logError("Option", "ERROR in setShortcutCreated");
        }
    }

    public static boolean isAcceptDelete(Activity activity) {
        return activity.getSharedPreferences("rxs", Context.MODE_PRIVATE).getBoolean("aCcDel", false);
    }

    public static String getDisplayName(Context context) {
        return context.getSharedPreferences("rxs", Context.MODE_PRIVATE).getString("displayName", "");
    }

    public static boolean isExitClearLoc(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("nTf", true);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Packs one field per byte, start hour in the top byte and stop minute in the bottom one; hour
     * and minute values always fit. Example: 22:30–06:15 gives 22<<24 + 30<<16 + 6<<8 + 15 =
     * 371066383. The window 00:00–00:00 packs to 0, which removes the key, so getTimeWindow then
     * reports no window.
     */
    public static int savePackedTime(Context context, int startHour, int startMin, int stoptHour, int stopMin) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int packTime = (((startHour << 24) + (startMin << 16)) + (stoptHour << 8)) + stopMin;
        if (packTime == 0) {
            defaultSharedPreferences.edit().remove("npT").apply();
        } else {
            defaultSharedPreferences.edit().putInt("npT", packTime).apply();
        }
        return packTime;
    }

    /**
     * Once the cache is set, it is returned without reading storage. If the stored text fails to
     * parse, the cache stays null, null is returned and the next call tries again.
     */
    public static JSONObject getEffects(Context context) {
        try {
            if (cachedEffects != null) {
                return cachedEffects;
            }
            String json = context.getSharedPreferences("rxs", Context.MODE_PRIVATE).getString("mEf", null);
            if (json != null) {
                cachedEffects = new JSONObject(json);
            } else {
                cachedEffects = new JSONObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cachedEffects;
    }

    /**
     * clearData keeps this value across a wipe.
     */
    public static void saveKeyPack(Context context, String pack) {
        Editor editor = context.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit();
        editor.putString("skpk8", pack);
        editor.apply();
    }

    public static String getFirstName(Context context) {
        return context.getSharedPreferences("rxs", Context.MODE_PRIVATE).getString("fW", "");
    }

    /**
     * A null or empty id is ignored. Otherwise the id is stored and cached at once, so
     * getCurrentId sees it without a read.
     */
    public static void saveCurrentId(Context context, String myId) {
        if (!TextUtils.isEmpty(myId)) {
            context.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit().putString("hiNo", myId).apply();
            cachedId = myId;
        }
    }

    public static String getUserName(Context context) {
        return context.getSharedPreferences("rxs", Context.MODE_PRIVATE).getString("fU", "");
    }

    /**
     * A null result is cached as null too, which makes the next call read storage again.
     */
    public static String getCurrentId(Context context) {
        String id;
        if (cachedId != null) {
            id = cachedId;
        } else {
            id = context.getSharedPreferences("rxs", Context.MODE_PRIVATE).getString("hiNo", null);
        }
        cachedId = id;
        return cachedId;
    }

    /**
     * A fresh array on each call, with "" for a value that was never saved.
     */
    public static String[] getLocationPair(Context context) {
        String[] result = new String[]{"", ""};
        SharedPreferences sp = context.getSharedPreferences("rxs", Context.MODE_PRIVATE);
        result[0] = sp.getString("icL", "");
        result[1] = sp.getString("iCX", "");
        return result;
    }

    public static long getSendTime(Context context) {
        return context.getSharedPreferences("srxRmt", Context.MODE_PRIVATE).getLong("sendSp", 0);
    }

    /**
     * Kept in a separate preference file that clearData does not empty; "" when nothing was saved.
     */
    public static String getSessionId(Context context) {
        return context.getSharedPreferences("srmt", Context.MODE_PRIVATE).getString("sId", "");
    }

    public static String getSsId(Context context) {
        return context.getSharedPreferences("rxs", Context.MODE_PRIVATE).getString("SsDi", "");
    }

    public static int getLaunchCount(Context context) {
        return context.getSharedPreferences("rxs", Context.MODE_PRIVATE).getInt("rLaN", 0);
    }

    /**
     * Nothing is cached here, so each call reads the file again. A missing file, a failed read or
     * a stored object that is not an ArrayList (the ClassCastException is caught) gives null.
     */
    public static List loadMyGroupList(Context context) {
        synchronized (context) {
            ObjectInputStream ois = null;
            try {
                FileInputStream fis = context.openFileInput("rgrp.dat");
                ois = new ObjectInputStream(fis);
                ArrayList list = (ArrayList) ois.readObject();
                fis.close();
                return list;
            } catch (FileNotFoundException ex) {
                LogUtil.logError("Option", "File not found!!!!!!");
                return null;
            } catch (Exception ex) {
                LogUtil.logErrorWithException("Option", "ERROR in getRecentGrpList!!", ex);
                return null;
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * After one failed read, an empty list is cached, and the file is not tried again for the rest
     * of the process or until clearData.
     */
    public static List loadRecentChats(Context context) {
        // The file is deleted after a successful read, so from then on the cached list is the only
        // copy.
        if (recentChats != null) {
            return recentChats;
        }
        synchronized (context) {
            ObjectInputStream ois = null;
            try {
                FileInputStream fis = context.openFileInput("ranims.dat");
                ois = new ObjectInputStream(fis);
                ArrayList list = (ArrayList) ois.readObject();
                fis.close();
                // the file is read only once, then kept in memory
                context.deleteFile("ranims.dat");
                recentChats = list;
                return list;
            } catch (FileNotFoundException ex) {
                LogUtil.logError("Option", "File not found!!!!!!");
            } catch (Exception ex) {
                LogUtil.logErrorWithException("Option", "ERROR in getRecentChats!!", ex);
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (Exception e) {
                    }
                }
            }
            return recentChats = new ArrayList();
        }
    }

    public static String getReferer(Context context) {
        return context.getSharedPreferences("rxs", Context.MODE_PRIVATE).getString("referer", "");
    }

    /**
     * A nonzero ThemeHelper.getOpacity value takes precedence over everything. For web previews,
     * the stored raw value (default 5) is returned and cached, without a dp conversion. Otherwise
     * 5 dp is converted to pixels on each call.
     */
    public static int getPixelSize(Context context, boolean webPreview) {
        int dpSize = ThemeHelper.getOpacity();
        if (dpSize != 0) {
            return dpSize;
        }
        if (webPreview) {
            if (cachedSize > 0) {
                return cachedSize;
            }
            dpSize = context.getSharedPreferences("rxs", Context.MODE_PRIVATE).getInt("bbbpx", 5);
            cachedSize = dpSize;
            return dpSize;
        }
        return Util.dpToPx(context, 5);
    }

    /**
     * 0 means nothing is cached, so a stored 0 is read again on every call; clearData does not
     * reset this.
     */
    private static int cachedSize;

    public static String getScPassword(Context context) {
        return context.getSharedPreferences("rxs", Context.MODE_PRIVATE).getString("scPswd", "");
    }

    /**
     * Reverses savePackedTime, so 371066383 unpacks to [22, 30, 6, 15]. The result is null when
     * the key is missing or holds 0, or when the read throws.
     */
    public static int[] getTimeWindow(Context context) {
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (defaultSharedPreferences.contains("npT")) {
                int i = defaultSharedPreferences.getInt("npT", 0);
                if (i == 0)
                    return null;
                return new int[]{i >> 24, (i >> 16) & 255, (i >> 8) & 255, i & 255};
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Null rather than "" when nothing was saved, which lets clearData tell "absent" from "set".
     */
    public static String getKeyPack(Context context) {
        return context.getSharedPreferences("rxs", Context.MODE_PRIVATE).getString("skpk8", null);
    }

    /**
     * Returns [name, image] with "" for any field that is missing. It returns null when no id is
     * known, when nothing is stored or when the stored JSON does not parse.
     */
    public static String[] getRecentEntry(Context context) {
        String myId = getCurrentId(context);
        if (TextUtils.isEmpty(myId)) {
            return null;
        }
        try {
            SharedPreferences sp = context.getSharedPreferences("rxs", Context.MODE_PRIVATE);

            String json = sp.getString("vmRecent" + myId, "");
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            JSONObject obj = new JSONObject(json);
            String n = obj.optString("n", "");
            String img = obj.optString("img", "");
            return new String[]{n, img};
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Without a known user id, the answer is false.
     */
    public static boolean hasNewVmMessage(Context context) {
        String myId = getCurrentId(context);
        if (TextUtils.isEmpty(myId)) {
            return false;
        }
        return context.getSharedPreferences("rxs", Context.MODE_PRIVATE).getBoolean("vmRnew" + myId, false);
    }

    /**
     * True while the friend-request inbox (the pseudo buddy "10004") holds unread rows.
     */
    public static boolean hasFriendRequests(Context context) {
        // The title argument is the decimal String.hashCode of the id, which Java fixes by its
        // spec. try-with-resources skips close for a null cursor, and a null cursor counts as no
        // requests.
        try (Cursor c = context.getContentResolver().query(AimPadContract.CONTENT_URI, new String[]{"_id"},
                "title=? AND myself=0", new String[]{String.valueOf("10004".hashCode())}, null)) {
            return c != null && c.getCount() > 0;
        }
    }
}
