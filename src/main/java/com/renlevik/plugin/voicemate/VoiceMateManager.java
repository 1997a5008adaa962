/*
 * Drives a voice companion feature. fetchMates runs loadConfig on a background executor, which
 * reads the per-user VoiceMateConfig, requests the mate list, fills the static voiceMates table
 * and publishes the chosen mate in liveMate as a Pair of config and entry. fetchSpeech, chat,
 * requestChat and sendReport read that pair, so they expect a successful loadConfig first. The
 * mate selection, custom names, icons, speed and daily usage counts live in the "rxs" preferences
 * under keys that include a user id. The other helpers map a mate type number to resources,
 * message text and share file names, and load the user's avatar.
 */
package com.renlevik.plugin.voicemate;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.support.rastermill.FrameSequence;
import android.support.rastermill.FrameSequenceDrawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.match.LoginManager;

import chat.model.ImageCache;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;

import app.chat.MessageParser;
import app.chat.OptionStore;
import app.chat.RequestManagers;
import app.chat.ServerTime;
import app.chat.ServerUrls;

import callback.UpdateListener;

import app.request.BaseRequest;
import app.request.LoginRequest;

import app.util.HalaUtils;
import app.util.LogUtil;
import app.util.Util;

import ui.BuyVipDialogs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import live.hala.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VoiceMateManager {

    /**
     * These are the defaults until loadConfig replaces them with the server's l0, l1 and l2
     * values. A response that lacks one of those keys resets it to the same default.
     */
    public static int dailyVoiceLimit = 10;
    public static int dailyLimit = 15;
    public static int dailyLimitCustom = 5;

    /**
     * This flag is only read through isEnabled. requestChat uses it to decide whether to send the
     * voice when gptType is 9.
     */
    public static boolean enabled;

    // holds a pair of (VoiceMateConfig, VoiceMateEntry) for the current mate
    public static final MutableLiveData liveMate = new MutableLiveData();

    /**
     * VIP status is whatever IMWrapper.isMessagingAllowed reports. It gates list access in
     * loadConfig, usage counting in recordUsage and the result of hasRemainingQuota.
     */
    public static boolean isVip(Context c) {
        return IMWrapper.isMessagingAllowed(c);
    }

    /**
     * Runs on ServerUrls.executor (see fetchMates), so results go out through postValue. Each
     * handled outcome posts one string to lv: an empty one on success, otherwise a localized
     * error, VIP or update message.
     */
    private static void loadConfig(Context c, MutableLiveData lv) {
        VoiceMateConfig cfg = readConfig(c);

        VoiceMateListRequest request = new VoiceMateListRequest(false, true, cfg, c);
        final int rc = request.executeWithMode(15000);
        if (rc == 0) {
            // can defaults to 1, so a response without it is open to everyone. 0 blocks all users,
            // 2 and 3 both require isVip and differ only in the message shown, and any other value
            // asks the user to update.
            int can = request.json.optInt("can", 1);
            switch (can) {
                case 0:
                    lv.postValue(c.getString(R.string.error_try_later));
                    return;
                case 1:
                    break;
                case 2: // vip
                    if (!isVip(c)) {
                        lv.postValue(c.getString(R.string.vip_only));
                        return;
                    }
                    break;
                case 3: // svip
                    if (!isVip(c)) {
                        lv.postValue(c.getString(R.string.svip_only));
                        return;
                    }
                    break;
                default:
                    lv.postValue(c.getString(R.string.please_update_to_latest_version));
                    return;

            }
            try {
                dailyVoiceLimit = request.json.optInt("l0", 10);
                dailyLimit = request.json.optInt("l1", 15);
                dailyLimitCustom = request.json.optInt("l2", 5);
                // getJSONArray throws when d is missing, and the catch below turns that into the
                // generic error.
                JSONArray jarray = request.json.getJSONArray("d");
                int len = jarray.length();
                // The whole table is replaced, not merged. Entries are keyed by mateId, so if the
                // list holds a duplicate id, the later entry is kept.
                voiceMates = new SparseArray<>(len);

                for (int i = 0; i < len; ++i) {
                    // fromJson throws on any missing required field. That aborts the loop and
                    // leaves voiceMates holding only the entries parsed before it.
                    VoiceMateEntry me = VoiceMateEntry.fromJson(jarray.getJSONObject(i), cfg.lan);
                    voiceMates.put(me.mateId, me);
                }

                // Passing true discards the cached selectedMate, so the choice is resolved again
                // against the new table.
                VoiceMateEntry vme = selectMate(c, true);
                if (vme != null) {
                    // The mate pair is posted before lv, so by the time lv delivers the empty
                    // success string, liveMate already holds the new pair.
                    liveMate.postValue(new androidx.core.util.Pair(cfg, vme));
                    lv.postValue("");
                } else {
                    lv.postValue(c.getString(R.string.error_try_later));
                }
            } catch (Exception e) {
                e.printStackTrace();
                lv.postValue(c.getString(R.string.error_try_later));
            }
        } else {
            lv.postValue(c.getString(R.string.error_try_later));
        }
    }

    /**
     * Blocking POST of a report about the current mate, started through sendReportAsync. gt packs
     * mateId from bit 7 and mode from bit 2: mateId 3 and mode 2 give 3*128 + 2*4 = 392, and mode
     * stays clear of the mateId bits only while it is below 32. The callback gets the server's r
     * value, 195 when r is absent, or 159 when anything throws, including when liveMate has no
     * value yet.
     */
    private static void sendReport(int mode, String comment, @NonNull UpdateListener callback) {
        try {
            final androidx.core.util.Pair pairGptInfo = (androidx.core.util.Pair) liveMate.getValue();
            String lan = ((VoiceMateConfig) pairGptInfo.first).lan;
            int gpt_tmp_id = ((VoiceMateEntry) pairGptInfo.second).mateId;
            String strAdd = ServerUrls.at("https://api.example/g/gptreport?lan=") + lan + "&s=" + BaseRequest.sessionId + "&gt=" + ((gpt_tmp_id << 7) + (mode << 2)) + "&type=0&f=h&vts=" + ServerTime.getServerTime();
            URL url = new URL(strAdd);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "v8");
            conn.setReadTimeout(28000);
            conn.setConnectTimeout(28000);

            PrintWriter out = new PrintWriter(conn.getOutputStream());
            // An empty or null comment still sends the POST, with an empty body.
            if (!TextUtils.isEmpty(comment)) {
                out.write(comment);
            }
            out.flush();
            out.close();

            // Lines are joined without separators, which is enough for the single JSON object
            // parsed below.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                conn.disconnect();
            } catch (Exception e) {
            }
            String result = sb.toString();
            LogUtil.logInfo(VoiceMateManager.class.getSimpleName(), "url:" + strAdd);
            LogUtil.logInfo(VoiceMateManager.class.getSimpleName(), "request:" + comment);
            LogUtil.logInfo(VoiceMateManager.class.getSimpleName(), "result:" + result);

            JSONObject json = new JSONObject(result);
            // The second callback argument is always null here.
            callback.onUpdate(json.optInt("r", 195), null);

        } catch (Exception e) {
            e.printStackTrace();
            callback.onUpdate(159, null);
        }
    }

    public static void showVipDialog(FragmentActivity activity) {
        BuyVipDialogs.show(activity);
    }

    /**
     * Mate table from the last loadConfig, keyed by mateId. It stays null until a list has been
     * parsed.
     */
    private static SparseArray<VoiceMateEntry> voiceMates;

    /**
     * Cached result of selectMate. saveSelectedMate sets it directly, and selectMate(c, true)
     * clears it.
     */
    private static VoiceMateEntry selectedMate;

    /**
     * Returns the config cached under vmCfg plus the current id. Constructor defaults are kept for
     * any field the JSON lacks or leaves empty. Without an id, the defaults are returned and
     * nothing is saved. When nothing is cached or the JSON fails to parse, fresh defaults are
     * written back so the next call finds a valid entry.
     */
    private static VoiceMateConfig readConfig(Context c) {
        final String myId = OptionStore.getCurrentId(c);
        VoiceMateConfig local = new VoiceMateConfig(c);
        if (TextUtils.isEmpty(myId)) {
            return local;
        }
        final SharedPreferences sp = c.getSharedPreferences("rxs", Context.MODE_PRIVATE);
        String strCache = sp.getString("vmCfg" + myId, "");
        if (!TextUtils.isEmpty(strCache)) {
            try {
                JSONObject json = new JSONObject(strCache);
                local.lan = json.optString("lan", local.lan);
                JSONArray jarray = json.optJSONArray("d");
                // An empty d array keeps the localized default messages instead of producing a
                // zero-length array.
                if (jarray != null && jarray.length() > 0) {
                    local.messages = new String[jarray.length()];
                    for (int i = 0; i < jarray.length(); i++) {
                        local.messages[i] = jarray.getString(i);
                    }
                }
                jarray = json.optJSONArray("k");
                if (jarray != null && jarray.length() > 0) {
                    local.intros = new String[jarray.length()];
                    for (int i = 0; i < jarray.length(); i++) {
                        local.intros[i] = jarray.getString(i);
                    }
                }

                return local;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A new object is built here because a parse failure may have left local partly
        // overwritten.
        local = new VoiceMateConfig(c);
        saveConfig(c, local);
        return local;
    }

    /**
     * Only the stored copy is reset. liveMate keeps its current config until the next loadConfig.
     */
    public static void resetConfig(Context c) {
        saveConfig(c, new VoiceMateConfig(c));
    }

    /**
     * Keeps the published config and swaps in selectMate's cached choice, so calling it after
     * saveSelectedMate publishes a new selection. It does nothing before the first successful
     * loadConfig.
     */
    public static void refreshMate(Context c) {
        androidx.core.util.Pair mate = (androidx.core.util.Pair) liveMate.getValue();
        if (mate != null) {
            VoiceMateEntry vme = selectMate(c, false);
            if (vme != null) {
                liveMate.postValue(new androidx.core.util.Pair(mate.first, vme));
            }
        }
    }

    /**
     * context is not used. The report runs on ServerUrls.executor, so callback is invoked on that
     * background thread.
     */
    public static void sendReportAsync(Context context, String comment, int mode, @NonNull UpdateListener callback) {
        ServerUrls.executor.execute(() -> sendReport(mode, comment, callback));
    }

    /**
     * Stores lan, d (messages) and k (intros) as JSON, the same layout readConfig parses. It skips
     * silently when there is no current id.
     */
    private static void saveConfig(Context c, VoiceMateConfig cfg) {
        final String myId = OptionStore.getCurrentId(c);
        if (TextUtils.isEmpty(myId)) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("lan", cfg.lan);
            JSONArray messages = new JSONArray();
            for (String s : cfg.messages) {
                messages.put(s);
            }
            json.put("d", messages);
            JSONArray intros = new JSONArray();
            for (String s : cfg.intros) {
                intros.put(s);
            }
            json.put("k", intros);
            c.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit().putString("vmCfg" + myId, json.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One mate from the server list. The per-user overrides for name and icon are looked up from
     * preferences on every call rather than stored here.
     */
    static class VoiceMateEntry {
        String imageUrl;
        String sampleUrl;
        /**
         * @see #getDisplayName(Context)
         */
        String defaultName;
        int gender;
        int type;
        String voice;
        int mateId;

        String language;

        /**
         * img and k go through toFullUrl, and every field read with get* is required, so a missing
         * key throws JSONException. language is the config language the list was requested with,
         * not a value from the server.
         */
        public static VoiceMateEntry fromJson(@NonNull JSONObject json, String language) throws JSONException {
            String sImgUrl = VoiceMateManager.toFullUrl(json.getString("img"));
            String sName = json.getString("n");
            VoiceMateEntry mate = new VoiceMateEntry();
            mate.imageUrl = sImgUrl;
            mate.type = json.getInt("gt");
            mate.gender = json.getInt("g");
            mate.defaultName = sName;
            mate.sampleUrl = VoiceMateManager.toFullUrl(json.getString("k"));
            mate.voice = json.getString("y");
            mate.mateId = json.getInt("id");
            mate.language = language;
            return mate;
        }

        @NonNull
        public String getDisplayName(Context c) {
            // A custom name saved by saveMateName for this mate and the current id wins; an empty
            // one falls back to the server name.
            String mateName = getMateName(c, mateId);
            if (TextUtils.isEmpty(mateName)) {
                return defaultName;
            }
            return mateName;
        }

        public String getIconPath(Context c) {
            // A saved icon path is used only while getMateIconPath still finds the file; otherwise
            // the remote imageUrl is used.
            String path = getMateIconPath(c, mateId);
            return TextUtils.isEmpty(path) ? imageUrl : path;
        }

        public String getIntroText(Context context) {
            String intro;
            if (gender == 0) {
                intro = ((VoiceMateConfig) ((androidx.core.util.Pair) liveMate.getValue()).first).intros[2];
            } else {
                if (type == 0) {
                    intro = ((VoiceMateConfig) ((androidx.core.util.Pair) liveMate.getValue()).first).intros[0];
                } else {
                    intro = ((VoiceMateConfig) ((androidx.core.util.Pair) liveMate.getValue()).first).intros[1];
                }
            }

            String mateName = getMateName(context, mateId);
            if (!TextUtils.isEmpty(mateName)) {
                intro = intro.replace(defaultName, mateName);
            }
            return intro;
        }
    }

    /**
     * Null or empty input gives an empty string. Values starting with http pass through unchanged.
     * A relative path containing a slash is resolved against the CDN root, and a bare file name
     * against the speech folder under it.
     */
    public static String toFullUrl(String url) {
        if (TextUtils.isEmpty(url)) return "";
        if (url.startsWith("http")) {
            return url;
        }
        if (url.contains("/")) {
            return ServerUrls.at("https://cdn.example/") + url;
        }
        return ServerUrls.at("https://cdn.example/gptspeech/") + url;
    }

    public static String getCountry(Context c) {
        String country = HalaUtils.getCountryFromAssets(c, LoginManager.getAccountKey(c));
        // The country falls back to US when the assets lookup returns nothing.
        return TextUtils.isEmpty(country) ? "US" : country;
    }

    /**
     * Per-user mate settings. lan takes the device language code at construction, messages holds
     * the eight localized prompts in the order pickMessage indexes them, and intros holds the
     * female, second female and male intro texts.
     */
    public static class VoiceMateConfig {

        public String lan = Util.getLanguageCode();
        public String[] messages;
        public String[] intros;

        public VoiceMateConfig(Context c) {
            final int[] defaultMessages = {
                    live.hala.R.string.msg_voice_mate_praise_me,
                    live.hala.R.string.msg_voice_mate_love_letter,
                    live.hala.R.string.msg_voice_mate_cold_facts,
                    live.hala.R.string.msg_voice_mate_jokes,
                    live.hala.R.string.msg_voice_mate_recommendation,
                    live.hala.R.string.msg_voice_mate_friend_challenge,
                    live.hala.R.string.msg_voice_mate_tell_story,
                    live.hala.R.string.msg_voice_mate_truth_or_dare
            };
            messages = new String[defaultMessages.length];
            for (int i = 0; i < defaultMessages.length; ++i) {
                messages[i] = c.getString(defaultMessages[i]);
            }

            // Index order matters: getIntroText reads index 2 for gender 0, and index 0 or 1 by
            // type otherwise.
            this.intros = new String[3];
            intros[0] = c.getString(live.hala.R.string.voice_mate_intro_female);
            intros[1] = c.getString(live.hala.R.string.voice_mate_intro_female_2);
            intros[2] = c.getString(live.hala.R.string.voice_mate_intro_male);
        }
    }

    /**
     * Sent as the g parameter of every request. It is 0 only when ServerStub.sendFailures equals
     * 1, and 1 otherwise.
     */
    static int getGender() {
        return ServerStub.sendFailures == 1 ? 0 : 1;
    }

    /**
     * Returns an empty string when there is no current id, no saved path, or the path no longer
     * names an existing regular file, so callers can fall back to the remote URL.
     */
    public static String getMateIconPath(Context c, int mateId) {
        String uid = OptionStore.getCurrentId(c);
        if (TextUtils.isEmpty(uid)) return "";
        String path = c.getSharedPreferences("rxs", Context.MODE_PRIVATE).getString(mateId + "vmIcon" + uid, "");
        if (TextUtils.isEmpty(path)) return "";
        File f = new File(path);
        if (!f.exists() || !f.isFile()) return "";
        return path;
    }

    /**
     * The key is mateId + vmIcon + current id. The file is not checked here, only when
     * getMateIconPath reads it back.
     */
    public static void saveMateIcon(Context c, String path, int mateID) {
        String uid = OptionStore.getCurrentId(c);
        if (TextUtils.isEmpty(uid)) return;
        c.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit().putString(mateID + "vmIcon" + uid, path).apply();
    }

    public static String getMateName(Context c, int mateId) {
        String uid = OptionStore.getCurrentId(c);
        if (TextUtils.isEmpty(uid)) return "";
        return c.getSharedPreferences("rxs", Context.MODE_PRIVATE).getString(mateId + "mateN" + uid, "");
    }

    /**
     * A name equal to the mate's server name is not stored, and any earlier custom name then stays
     * in place. voiceMates must already be loaded, since it is read before the id check.
     */
    public static void saveMateName(Context c, String name, int mateID) {
        if (voiceMates.get(mateID) != null && TextUtils.equals(name, voiceMates.get(mateID).defaultName)) {
            return;
        }
        String uid = OptionStore.getCurrentId(c);
        if (TextUtils.isEmpty(uid)) return;
        c.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit().putString(mateID + "mateN" + uid, name).apply();
    }

    /**
     * Returns the static flag; the context is ignored.
     */
    public static boolean isEnabled(Context c) {
        return enabled;
    }

    /**
     * The key has no user id, so this setting is shared by all accounts on the device. It defaults
     * to on.
     */
    public static boolean isSoundOn(Context c) {
        return c.getSharedPreferences("rxs", Context.MODE_PRIVATE).getBoolean("vmSnd", true);
    }

    public static void setSoundEnabled(Context c, boolean on) {
        c.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit().putBoolean("vmSnd", on).apply();
    }

    /**
     * Speed is keyed by IMWrapper.getUserKey rather than OptionStore.getCurrentId. Without a key
     * it reports 1, and saveSpeed stores nothing.
     */
    public static float getSpeed(Context c, int mateId) {
        String uid = IMWrapper.getUserKey();
        if (TextUtils.isEmpty(uid)) return 1f;
        return c.getSharedPreferences("rxs", Context.MODE_PRIVATE).getFloat(mateId + "vmSpeed" + uid, 1f);
    }

    public static void saveSpeed(Context c, int mateId, float speed) {
        String uid = IMWrapper.getUserKey();
        if (TextUtils.isEmpty(uid)) return;
        c.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit().putFloat(mateId + "vmSpeed" + uid, speed).apply();
    }

    /**
     * Returns three resource ids. For -2: the about-me name, the female intro string and the
     * about-me audio. For any other negative type: the female intro, then zeros. Otherwise the
     * name, message and audio for the mapped index; index 8 is the custom entry with 0 for message
     * and audio, so callers must treat 0 as no resource. Type 3, for example, gives index 2, the
     * cold facts entries.
     */
    public static int[] getMateInfoIds(int type) {
        int[] ret = new int[3];
        if (type == -2) {
            ret[0] = live.hala.R.string.voice_mate_about_me;
            ret[1] = live.hala.R.string.voice_mate_intro_female;
            ret[2] = live.hala.R.raw.voice_mate_about_me;
            return ret;
        }
        if (type < 0) {
            ret[0] = live.hala.R.string.voice_mate_intro_female;
            ret[1] = 0;
            ret[2] = 0;
            return ret;
        }

        final int[] defaultMessages = {
                live.hala.R.string.msg_voice_mate_praise_me,
                live.hala.R.string.msg_voice_mate_love_letter,
                live.hala.R.string.msg_voice_mate_cold_facts,
                live.hala.R.string.msg_voice_mate_jokes,
                live.hala.R.string.msg_voice_mate_recommendation,
                live.hala.R.string.msg_voice_mate_friend_challenge,
                live.hala.R.string.msg_voice_mate_tell_story,
                live.hala.R.string.msg_voice_mate_truth_or_dare,
                0
        };

        final int[] defaultNameIds =
                {
                        live.hala.R.string.voice_mate_praise_me,
                        live.hala.R.string.voice_mate_love_letter,
                        live.hala.R.string.voice_mate_cold_facts,
                        live.hala.R.string.voice_mate_jokes,
                        live.hala.R.string.voice_mate_recommendation,
                        live.hala.R.string.voice_mate_friend_challenge,
                        live.hala.R.string.voice_mate_tell_story,
                        live.hala.R.string.voice_mate_truth_or_dare,
                        live.hala.R.string.voice_mate_custom
                };

        final int[] voiceIds =
                {
                        live.hala.R.raw.voice_mate_praise_me,
                        live.hala.R.raw.voice_mate_love_letter,
                        live.hala.R.raw.voice_mate_travia,
                        live.hala.R.raw.voice_mate_jokes,
                        live.hala.R.raw.voice_mate_recommendation,
                        live.hala.R.raw.voice_mate_challenge,
                        live.hala.R.raw.voice_mate_about_me,
                        live.hala.R.raw.voice_mate_truth_or_dare,
                        0
                };

        // Types 1 to 8 map to index 0 to 7, and anything else maps to 8. pickMessage and
        // getShareFileName repeat this mapping, so keep all three in step when adding a type.
        int idx;
        switch (type) {
            default:
                idx = 8;
                break;
            case 2:
                idx = 1;
                break;
            case 3:
                idx = 2;
                break;
            case 4:
                idx = 3;
                break;
            case 5:
                idx = 4;
                break;
            case 6:
                idx = 5;
                break;
            case 7:
                idx = 6;
                break;
            case 8:
                idx = 7;
                break;
            case 1:
                idx = 0;
                break;
        }

        return new int[]{
                defaultNameIds[idx],
                defaultMessages[idx],
                voiceIds[idx]
        };
    }

    /**
     * Types outside 1 to 8 give an empty string. Otherwise ary must have at least index+1 entries,
     * as the eight-entry VoiceMateConfig.messages does; type 8, for example, returns ary[7].
     */
    public static String pickMessage(String[] ary, int type) {
        int idx;
        switch (type) {
            default:
                idx = 8;
                break;
            case 2:
                idx = 1;
                break;
            case 3:
                idx = 2;
                break;
            case 4:
                idx = 3;
                break;
            case 5:
                idx = 4;
                break;
            case 6:
                idx = 5;
                break;
            case 7:
                idx = 6;
                break;
            case 8:
                idx = 7;
                break;
            case 1:
                idx = 0;
                break;
        }
        if (idx >= 8) return "";
        return ary[idx];
    }

    /**
     * Unknown types use voice_mate as the prefix; otherwise the prefix is entry idx of the
     * file_voice_mate_share array. Type 2 at server time 1000 gives the array's second entry
     * followed by _1000.mp3.
     */
    public static String getShareFileName(Context c, int type) {
        int idx;
        switch (type) {
            case 2:
                idx = 1;
                break;
            case 3:
                idx = 2;
                break;
            case 4:
                idx = 3;
                break;
            case 5:
                idx = 4;
                break;
            case 6:
                idx = 5;
                break;
            case 7:
                idx = 6;
                break;
            case 8:
                idx = 7;
                break;
            case 1:
                idx = 0;
                break;
            default:
                idx = -1;
                break;
        }
        String pref;
        if (idx < 0) {
            pref = "voice_mate";
        } else {
            pref = c.getResources().getStringArray(live.hala.R.array.file_voice_mate_share)[idx];
        }

        return pref + "_" + ServerTime.getServerTime() + ".mp3";
    }

    /**
     * With no nickname, the placeholder from getTrackingCodeB is shown. When
     * MessageParser.isZSuffixed accepts the nickname, the file is downloaded and decoded as an
     * animated FrameSequence. Any other nickname is loaded as a circle-cropped still image.
     */
    public static void loadMateAvatar(Fragment fragment, ImageView imageView) {
        final String nickname = IMWrapper.getNickname();
        if (TextUtils.isEmpty(nickname)) {
            imageView.setImageResource(ChatDataHelper.getTrackingCodeB(fragment.getContext()));
            return;
        }
        if (MessageParser.isZSuffixed(nickname)) {
            RequestManagers.with(fragment)
                    .downloadOnly()
                    .load(MessageParser.replaceIconPrefix(nickname))
                    .error(ChatDataHelper.getTrackingCodeB(fragment.getContext()))
                    .into(new com.bumptech.glide.request.target.CustomViewTarget(imageView) {
                        // Set when the target is cleared and reset when a new file arrives, so a
                        // decode that finishes after the view was cleared does not draw into it.
                        private boolean cancelled = false;

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            ((ImageView) getView()).setImageDrawable(errorDrawable);
                        }

                        @Override
                        protected void onResourceCleared(Drawable placeholder) {
                            cancelled = true;
                            ((ImageView) getView()).setImageDrawable(null);
                        }

                        @Override
                        public void onResourceReady(Object resource, com.bumptech.glide.request.transition.Transition transition) {
                            loadFile((File) resource, transition);
                        }

                        public void loadFile(File resource, com.bumptech.glide.request.transition.Transition transition) {
                            cancelled = false;
                            // Decoded sequences are cached by nickname, so a repeat load skips the
                            // background decode.
                            FrameSequence seq = ImageCache.GIF_CACHE.get(nickname);
                            if (null != seq) {
                                postSequence(seq);
                                return;
                            }
                            // Decoding reads the file, so it runs on the executor; postSequence
                            // brings the result back to the view's thread.
                            ServerUrls.executor.execute(() -> decodeFile(resource, nickname));
                        }

                        private void decodeFile(File fl, String name) {
                            InputStream in = null;
                            try {
                                in = new BufferedInputStream(new FileInputStream(fl));
                                final FrameSequence seq = FrameSequence.decodeStream(in);
                                ImageCache.GIF_CACHE.put(name, seq);
                                postSequence(seq);
                            } catch (Exception e) {
                                // A failed decode is only logged, and the view keeps whatever it
                                // showed before.
                                e.printStackTrace();
                            } finally {
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }

                        private void postSequence(FrameSequence seq) {
                            ((ImageView) getView()).post(() -> showSequence(seq));
                        }

                        private void showSequence(FrameSequence seq) {
                            // Checked on the view's thread, after the clear in onResourceCleared() may have run.
                            if (cancelled) {
                                return;
                            }
                            FrameSequenceDrawable avDrawable = new FrameSequenceDrawable(seq, ImageCache.FRAME_POOL);
                            // The circle mask matches the circleCrop used for still avatars in the
                            // other branch.
                            avDrawable.setCircleMaskEnabled(true);
                            avDrawable.setLoopBehavior(2);
                            ((ImageView) getView()).setImageDrawable(avDrawable);
                            avDrawable.start();
                        }
                    });
        } else {
            RequestManagers.with(fragment)
                    .load(MessageParser.replaceIconPrefix(nickname))
                    .error(ChatDataHelper.getTrackingCodeB(fragment.getContext()))
                    .circleCrop().into(imageView);
        }
    }

    /**
     * Blocking GET that speaks text in the current mate's voice, so it must run off the main
     * thread. It returns the response's k and n fields in that order. It returns null when there
     * is no context, no mate, any I/O or JSON failure, or r other than 0.
     */
    public static String[] fetchSpeech(Context context, String content) {
        if (context == null) {
            return null;
        }
        final androidx.core.util.Pair pairGptInfo = (androidx.core.util.Pair) liveMate.getValue();
        if (null == pairGptInfo) return null;

        String voice = ((VoiceMateEntry) pairGptInfo.second).voice;
        String lang = ((VoiceMateConfig) pairGptInfo.first).lan;
        String country = getCountry(context);
        int gender = getGender();

        try {
            // The content is encoded as UTF-8 because it goes straight into the query string.
            content = URLEncoder.encode(content, "UTF-8");
            String url = ServerUrls.at("https://api.example/g/speech?s=") + BaseRequest.sessionId
                    + "&lan=" + lang
                    + "&c=" + country
                    + "&g=" + gender
                    + "&d=" + content
                    + "&n=" + voice;

            URL url1 = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "v8");
            conn.setReadTimeout(58000);
            conn.setConnectTimeout(58000);

            final BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            final StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                conn.disconnect();
            } catch (Exception e) {
            }
            String ret = sb.toString();
            LogUtil.logInfo(VoiceMateManager.class.getSimpleName(), "url:" + url);
            LogUtil.logInfo(VoiceMateManager.class.getSimpleName(), "result:" + ret);

            // Usage is counted once the response has been read and before r is checked, so a
            // refused request still counts for non-VIP users.
            recordUsage(context);

            JSONObject json = new JSONObject(ret);
            if (json.optInt("r", -1) == 0) {
                return new String[]{json.optString("k"), json.optString("n")};
            } else {
                return null;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends contents as a single user message, with the mate's voice, or "1" when no mate is
     * published.
     */
    public static String[] chat(Context context, int gptType, String contents) {
        final ArrayList<androidx.core.util.Pair> list = new ArrayList<>();
        list.add(new androidx.core.util.Pair("user", contents));
        return requestChat(context, list, gptType, liveMate.getValue() == null ? "1" : ((VoiceMateEntry) ((androidx.core.util.Pair) liveMate.getValue()).second).voice);
    }

    /**
     * Blocking POST to the chat endpoint; run it off the main thread. The query parameters are
     * built as a plain string, passed through LoginRequest.encodeRequest and sent as ed, while the
     * history goes in the body as {"d":[{role, content}, ...]}. It returns {d, k, n}, or null when
     * r is not 0 or anything fails.
     */
    public static String[] requestChat(Context context, ArrayList<androidx.core.util.Pair> historyContents, int gptType, String voice) {

        final JSONArray ary = new JSONArray();
        if (historyContents != null) {
            try {
                // Each Pair holds the role first and the content second. A JSONException stops the
                // loop and keeps the entries added so far.
                for (androidx.core.util.Pair c : historyContents) {
                    JSONObject json = new JSONObject();
                    json.put("role", c.first);
                    json.put("content", c.second);
                    ary.put(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("d", ary);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final androidx.core.util.Pair pair = (androidx.core.util.Pair) liveMate.getValue();

        // Requires liveMate to hold a pair, as set by loadConfig.
        final String lan = ((VoiceMateConfig) pair.first).lan;
        int mateId = ((VoiceMateEntry) pair.second).mateId;
        String sUrl = null;

        try {
            final String country = getCountry(context);
            final int gender = getGender();
            StringBuilder builder = new StringBuilder();

            builder.append("lan").append("=").append(lan);
            builder.append("&c=").append(country);
            builder.append("&g=").append(gender);
            builder.append("&vn=").append(Util.getVersionCode(context));
            builder.append("&vts=").append(ServerTime.getServerTime());
            builder.append("&ts=").append(System.currentTimeMillis());

            // This is the same packing as in sendReport: mateId 5 and gptType 1 give 640 + 4 =
            // 644.
            int gt = (mateId << 7) + (gptType << 2);
            builder.append("&gt=").append(gt);
            {
                // Passing false reuses the cached selection. The display name includes any custom
                // name and is URL-encoded before it joins the other parameters.
                VoiceMateEntry me = selectMate(context, false);
                String name = me == null ? "" : me.getDisplayName(context);
                builder.append("&tn=").append(URLEncoder.encode(name, "UTF-8"));
            }
            // The voice is left out only for gptType 9 while the enabled flag is off.
            if (gptType != 9 || isEnabled(context)) {
                builder.append("&n=").append(voice);
            }
            // Only types 1 and 2 send ServerStub.sendFailures as mg.
            if (gptType == 1 || gptType == 2) {
                builder.append("&mg=").append(ServerStub.sendFailures);
            }
            builder.append("&type=0");
            builder.append("&f=").append("h");

            String body = builder.toString();
            LogUtil.logInfo("TEST", "body:" + body);

            // Encoding happens after the log line, so the log shows the parameters in plain form.
            body = LoginRequest.encodeRequest(body);

            sUrl = ServerUrls.at("https://api.example/g/gptspeech?s=") + BaseRequest.sessionId
                    + "&ed=" + body;
            URL url1 = new URL(sUrl);
            HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "v8");
            conn.setReadTimeout(58000);
            conn.setConnectTimeout(58000);

            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.write(requestJson.toString());
            out.flush();
            out.close();

            final BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                conn.disconnect();
            } catch (Exception e) {
            }
            String result = sb.toString();
            LogUtil.logInfo(VoiceMateManager.class.getSimpleName(), "url:" + sUrl);
            LogUtil.logInfo(VoiceMateManager.class.getSimpleName(), "request:" + requestJson.toString());
            LogUtil.logInfo(VoiceMateManager.class.getSimpleName(), "result:" + result);

            try {
                JSONObject json = new JSONObject(result);
                if (json.optInt("r", -1) == 0) {
                    String[] ret = new String[3];
                    ret[0] = json.optString("d");
                    ret[1] = json.optString("k");
                    // The server may name its own voice in n; without it, the caller's voice is
                    // returned.
                    ret[2] = json.optString("n", voice);
                    return ret;
                } else {
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With invokeSource false, a cached selection is returned as is. Otherwise, or when there is
     * no cache, the stored id is used if voiceMates still contains it. If not, the first mate with
     * gender 1 and type 1 is chosen and stored. It returns null when the table is empty or no such
     * fallback exists.
     */
    @Nullable
    private static VoiceMateEntry selectMate(Context c, boolean invokeSource) {
        if (invokeSource) {
            selectedMate = null;
        } else {
            if (selectedMate != null) {
                return selectedMate;
            }
        }
        if (voiceMates == null || voiceMates.size() == 0) {
            return null;
        }

        int id = getSelectedMateId(c);
        if (id != -1 && voiceMates.get(id) != null) {
            selectedMate = voiceMates.get(id);
        } else {
            selectedMate = findMate(1, 1);
            if (selectedMate != null) {
                saveSelectedMate(c, selectedMate.mateId);
            }
        }
        return selectedMate;
    }

    /**
     * True only for non-VIP users whose counter for id 10 and mode 0 (the one recordUsage bumps)
     * is at least 1 today. VIP users always get false.
     */
    public static boolean hasRemainingQuota(Context c) {
        return !isVip(c) && (getDailyCount(c, 10, 0) >= 1);
    }

    /**
     * SparseArray keeps its keys sorted, so the match with the lowest mateId wins. It returns null
     * when the table is not loaded or nothing matches.
     */
    @Nullable
    public static VoiceMateEntry findMate(int g, int gt) {
        if (voiceMates == null) {
            return null;
        }
        for (int i = 0; i < voiceMates.size(); i++) {
            VoiceMateEntry vme = voiceMates.valueAt(i);
            if (vme.gender == g && vme.type == gt) {
                return vme;
            }
        }
        return null;
    }

    /**
     * Ignores users without a key and ids missing from voiceMates. Otherwise it updates the cache
     * and stores the id under vmDid plus the user key. liveMate is left unchanged; refreshMate
     * publishes the new choice.
     */
    public static void saveSelectedMate(Context c, int mateId) {
        String uuid = IMWrapper.getUserKey();
        if (TextUtils.isEmpty(uuid)) return;
        if (voiceMates == null || voiceMates.get(mateId) == null) {
            return;
        }
        selectedMate = voiceMates.get(mateId);
        c.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit().putInt("vmDid" + uuid, mateId).apply();
    }

    /**
     * -1 means there is no user key or nothing has been saved, and selectMate treats it as unset.
     */
    public static int getSelectedMateId(Context c) {
        String uuid = IMWrapper.getUserKey();
        if (TextUtils.isEmpty(uuid)) return -1;
        return c.getSharedPreferences("rxs", Context.MODE_PRIVATE).getInt("vmDid" + uuid, -1);
    }

    /**
     * Only non-VIP use is counted, under the same id and mode that hasRemainingQuota reads.
     */
    private static void recordUsage(Context c) {
        if (isVip(c)) return;
        incrementDailyCount(c, 10, 0);
    }

    /**
     * Writes a JSON object holding only today's key, so the first increment on a new day drops the
     * old count and starts at 1. For example, {dc<yesterday>: 4} becomes {dc<today>: 1}.
     */
    public static void incrementDailyCount(Context c, int gptMateId, int mode) {
        String uuid = IMWrapper.getUserKey();
        if (TextUtils.isEmpty(uuid)) return;
        JSONObject json = new JSONObject();
        try {
            json.put(dailyKey(), getDailyCount(c, gptMateId, mode) + 1);
            c.getSharedPreferences("rxs", Context.MODE_PRIVATE).edit().putString(uuid + "vmDC" + gptMateId + "p" + mode, json.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The key is dc followed by the server time, read as milliseconds and formatted as yyyyMMdd in
     * the device's default time zone, so counts roll over at local midnight.
     */
    @NonNull
    private static String dailyKey() {
        SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return "dc" + SDF.format(Long.valueOf(ServerTime.getServerTime()));
    }

    /**
     * Returns 0 when there is no user key, nothing is stored, the JSON does not parse, or the
     * stored count belongs to another day.
     */
    public static int getDailyCount(Context c, int gptMateId, int gptMode) {
        String uuid = IMWrapper.getUserKey();
        if (TextUtils.isEmpty(uuid)) return 0;
        String str = c.getSharedPreferences("rxs", Context.MODE_PRIVATE).getString(uuid + "vmDC" + gptMateId + "p" + gptMode, "");
        if (TextUtils.isEmpty(str)) return 0;
        try {
            JSONObject json = new JSONObject(str);
            return json.optInt(dailyKey(), 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Before any mate is published, this returns a fixed icon under ServerUrls.thumbCdnUrl, female
     * when getGender is 1. After that it returns the mate's saved or remote icon.
     */
    public static String getIconUrl(Context c) {
        if (liveMate.getValue() == null) {
            boolean female = getGender() == 1;
            return ServerUrls.thumbCdnUrl + "img/icon_voice_mate_" + (female ? "female.jpg" : "male.jpg");
        }
        return ((VoiceMateEntry) ((androidx.core.util.Pair) liveMate.getValue()).second).getIconPath(c);
    }

    /**
     * Starts loadConfig only when forced or when no mate is published yet. In the other case the
     * returned LiveData never receives a value, so callers should also observe liveMate.
     */
    public static LiveData fetchMates(Context c, boolean force) {
        MutableLiveData result = new MutableLiveData();
        if (force || liveMate.getValue() == null) {
            ServerUrls.executor.execute(() -> loadConfig(c, result));
        }
        return result;
    }

    /**
     * Stores the flag through OptionStore and posts a new object to ChatDataHelper.appState so its
     * observers re-read state. The static enabled flag is not changed here.
     */
    public static void updateSettings(Context c, boolean enable) {
        OptionStore.setVmRecentNew(c, enable);
        ChatDataHelper.appState.postValue(new Object());
    }
}
