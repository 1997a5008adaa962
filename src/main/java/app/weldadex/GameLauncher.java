/*
 * Hosts HTML5 mini-games in a WebView and connects them to the app's accounts, scores, rankings
 * and app-open ads. A static catalogue of GameInfo entries supplies each game's URL, colours and
 * ad slot: gameMap is built lazily from addBuiltinGames, and customGames grows as play links are
 * opened. Each GameLauncher instance serves one open game: it builds the game URL, sets up the
 * WebView, and acts on commands the page sends as alert() messages. Scores go through pendingScore
 * and requestScoreUpload to a worker thread running ScoreUploadRequest, and the result is written
 * back into the page as JavaScript. Rankings are paged by an activity-scoped RankViewModel and
 * shown in RankDialogFragment's two RankListFragment tabs.
 */
package app.weldadex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.chat.OptionStore;
import app.chat.RequestManagers;
import app.chat.ServerTime;
import app.chat.ServerUrls;

import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;

import game.webgame.MiniGameActivity;

import app.request.JsonRequest;
import app.request.BaseRequest;

import callback.UpdateListener;

import chat.model.Buddy;

import androidx.core.util.Pair;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import live.hala.R;

import androidx.viewpager2.adapter.FragmentStateAdapter;

import ui.BuyVipDialogs;

import app.util.LogUtil;
import app.util.MultipartUploader;
import app.util.NavTransitions;
import app.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameLauncher {

    /**
     * Static channel for app-open ads to be shown: showAdIfReady posts an AdHolder here, and every
     * activity that called preloadAppOpenAd observes it. Because it is static, an observer in any
     * started activity can receive an ad posted by another launcher instance.
     */
    private static final MutableLiveData adEvent = new MutableLiveData();
    /**
     * Shared by every instance; any ad load error sets it to false. The constructor and
     * showAppOpenAdIfReady start a load only while it is true, but the reload after a dismissal
     * does not check it.
     */
    private static boolean adsEnabled = ServerUrls.isSupported();

    /**
     * Taken from serverTimeNow() at construction; uploadScore subtracts it to send the play
     * duration in whole seconds.
     */
    private long startTime = 0;
    /**
     * Immutable description of one game. id is the key in gameMap and customGames. gameKey is the
     * value used as gt in play links and matched by findGameKeyByUrl. The colours style the game
     * screen and the rank dialog. adUnitId is the ad slot loaded for this game.
     * supportsScoreUpload gates requestScoreUpload.
     */
    public static class GameInfo {
        public final String id;
        public final String iconName;
        public final boolean available;
        public final String gameKey;
        public final boolean hidden;
        public final int titleRes;
        public final int primaryColor;
        public final int backgroundColor;
        public final int tintColor;
        public final boolean multiplayer;
        public final boolean landscape;
        public final boolean supportsScoreUpload;
        public final boolean scoreEnabled;
        public final boolean hasTimer;
        public final String adUnitId;
        public final boolean playable;
        public final String indexPath;

        public GameInfo(String id, String iconName, boolean available, String gameKey, boolean hidden, int titleRes, int primaryColor, int backgroundColor, int tintColor, boolean multiplayer, boolean landscape, boolean supportsScoreUpload, boolean scoreEnabled, boolean hasTimer, String adUnitId, boolean playable, String indexPath) {
            this.id = id;
            this.iconName = iconName;
            this.available = available;
            this.gameKey = gameKey;
            this.hidden = hidden;
            this.titleRes = titleRes;
            this.primaryColor = primaryColor;
            this.backgroundColor = backgroundColor;
            this.tintColor = tintColor;
            this.multiplayer = multiplayer;
            this.landscape = landscape;
            this.supportsScoreUpload = supportsScoreUpload;
            this.scoreEnabled = scoreEnabled;
            this.hasTimer = hasTimer;
            this.adUnitId = adUnitId;
            this.playable = playable;
            this.indexPath = indexPath;
        }

        // 会自动生成对应的index路径
        public GameInfo(String id, boolean available, boolean hidden, int titleRes, int primaryColor, int backgroundColor, int tintColor, boolean multiplayer, boolean landscape, boolean supportsScoreUpload, boolean scoreEnabled, boolean hasTimer, String adUnitId, boolean playable) {
            // Derives the remaining fields from the id, with gameKey equal to the id. For example,
            // id "movepin" gives icon "icon_game_movepin.jpg" and index path
            // "game_movepin/game/index.html".
            this(id, "icon_game_" + id + ".jpg", available, id, hidden, titleRes, primaryColor, backgroundColor,tintColor, multiplayer, landscape, supportsScoreUpload, scoreEnabled, hasTimer, adUnitId, playable, "game_" + id + "/game/index.html");
        }

        /**
         * A substring test, not a prefix test: any non-empty string containing "play.example/play"
         * anywhere passes. Null and empty strings give false.
         */
        public static boolean isPlayUrl(String gameKey) {
            boolean result = true;
            if (TextUtils.isEmpty(gameKey)) {
                result = false;
            } else if (gameKey.indexOf("play.example/play") == -1) {
                result = false;
            }
            return result;
        }

        public GameInfo(String key, String displayMode, int primaryColor) {
            // Builds an entry for a game known only from a play link. It is not available, uses
            // the generic games title, has white tint and landscape layout, and has
            // supportsScoreUpload false, so requestScoreUpload ignores it. The primary colour is
            // forced opaque by OR-ing in full alpha. scoreEnabled is true only for display mode
            // "l", so getPlayLink reproduces the same "d" value that created the entry.
            this(key, "icon_game_" + key + ".jpg", false, key, false, R.string.plugin_tab_games, 0xff000000 | primaryColor, 0x7f000000 | primaryColor, -1, false, true, false, TextUtils.equals(displayMode, "l"), false, "YOUR_PANGLE_SLOT_ID_3", true, "game_" + key + "/game/index.html");
        }

        /**
         * Returns the game host base plus indexPath, with flags appended as a query: v=1 for VIP
         * users, c=1 for the tile game when onceMatch is set, and a=1 when no user id is stored.
         * For example, a signed-in VIP opening "tile" with onceMatch true gets
         * "<base>game_master_match/HTML5/index.html?v=1&c=1".
         */
        public String buildGameUrl(Context context, boolean onceMatch) {

            String finalIndex = ServerUrls.at("https://games.example/") + indexPath;
            boolean isAnonymous = TextUtils.isEmpty(OptionStore.getCurrentId(context));
            boolean isVip = ChatDataHelper.isVip(context);
            // The VIP flag is kept for every game except id "1", which never receives v=1.
            if (isVip && !TextUtils.isEmpty(finalIndex) && !TextUtils.equals(id, "1")) {
                isVip = true;
            } else {
                isVip = false;
            }

            ArrayList<String> triList = new ArrayList<>();
            if (isVip) triList.add("v=1");
            if (TextUtils.equals(id, "tile")) {
                if (onceMatch) {
                    triList.add("c=1");
                }
            }
            if (isAnonymous) {
                triList.add("a=1");
            }

            // With no flags the URL is returned unchanged, so no bare "?" is ever appended.
            if (triList.isEmpty()) {
                // nothing
            } else {
                StringBuilder sb = new StringBuilder(finalIndex);
                sb.append("?");
                sb.append(TextUtils.join("&", triList.toArray()));
                finalIndex = sb.toString();
            }
            return finalIndex;
        }

        public String getIconUrl() {
            return ServerUrls.thumbCdnUrl + "img/" + iconName;
        }

        public String getPlayLink() {
            return "https://play.example/play?gt=" + gameKey + "&d=" + (scoreEnabled ? "l" : "h");
        }

        public String getTitle(Context context) {
            return context.getString(titleRes);
        }
    }

    /**
     * Stays null until the first lookup, when ensureGameMapLoaded fills it once from
     * addBuiltinGames, keyed by id. Every static accessor calls ensureGameMapLoaded before reading
     * it.
     */
    @Nullable
    private static HashMap<String, GameInfo> gameMap = null;

    /**
     * Entries added by registerCustomGame from play links. They are consulted only when gameMap
     * has no entry for the key, and nothing here removes them.
     */
    private static final HashMap<String, GameInfo> customGames = new HashMap<>();

    private final FragmentActivity activity;

    private Vibrator vibrator;

    /**
     * Created in the constructor on the constructing thread's looper. handleJsCommand schedules
     * the delayed score submit on it, and down() cancels that submit when a screenshot arrives.
     */
    private final Handler handler;

    private final static String DEFAULT_ADMOB_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private final static String DEFAULT_GAME_CHAT_URL = "https://play.example/play?gt=1";

    private String admobAdUnitId = DEFAULT_ADMOB_AD_UNIT_ID;

    private final String gameType;

    /**
     * Set when an ad is dismissed; showAdIfReady does nothing for 8000 ms after this time.
     */
    private long lastAdShownTime;

    private final String gameUrl;

    /**
     * Mutable wrapper so showAppOpenAd can clear the ad after showing it. LiveData redelivers its
     * last value to new or restarted observers, and a cleared holder keeps the same ad from being
     * shown twice.
     */
    private static class AdHolder {
        public PAGAppOpenAd ad = null;
    }

    /**
     * Sent as the "ad" field with each score upload.
     */
    public int adType = 0;

    private String adSlotId = "";

    /**
     * Stays -1 until an upload succeeds and returns the user's best as "d". handleJsCommand and
     * onScoreReceived ignore scores that do not exceed it.
     */
    private long bestScore = -1;

    /**
     * True only for "tile" when no hint has been recorded for the current month. It is passed as
     * onceMatch, so it adds c=1 to the URL, and it makes setupWebView record the month once the
     * page has loaded.
     */
    private final boolean isTileGame;

    /**
     * Activity-scoped, so it is the same instance the rank dialog and its tabs obtain. This lets
     * uploadScore refresh the list they display.
     */
    private final RankViewModel rankViewModel;

    /**
     * Built-in entries take precedence over custom ones with the same key; returns null when
     * neither map has the key.
     */
    private static GameInfo findGameInfo(String gameKey) {
        ensureGameMapLoaded();

        GameInfo item = gameMap.get(gameKey);
        if (item == null) {
            item = customGames.get(gameKey);
        }
        return item;
    }


    /**
     * Takes the gt value from a play link and maps it to an id. A built-in entry is matched by
     * gameKey, so "cantaloupe" maps to "1". Otherwise the value itself is returned if it is
     * registered as a custom game, else null.
     */
    private static String findGameKeyByUrl(String url) {
        GameInfo item;
        ensureGameMapLoaded();
        for(String gameKey:gameMap.keySet()) {
            item = gameMap.get(gameKey);
            if (item==null) continue;
            if (TextUtils.equals(item.gameKey, url)) {
                return gameKey;
            }
        }
        if (customGames.containsKey(url)) {
            return url;
        }
        return null;
    }

    private final static String PACKAGE_NAME = "live.hala";

    /**
     * One page of the rank dialog. Argument "c" chooses the accumulated, paged list (type 2) over
     * the first-page list (type 1), and "t" is the game type passed to the ViewModel.
     */
    public static class RankListFragment extends Fragment {

        private RankViewModel viewModel;

        public static RankListFragment newInstance(String type, boolean c) {
            final RankListFragment f = new RankListFragment();
            final Bundle args = new Bundle();
            args.putBoolean("c", c);
            args.putString("t", type);
            f.setArguments(args);
            return f;
        }

        private boolean showMore;

        /**
         * Shows a status hint only while the list is empty: 0 shows the loading text, 1 the
         * failure text and 2 the no-data text. Status 3 or any other value leaves the hint blank.
         */
        private void updateEmptyText(RankListAdapter adapter, TextView hintView, Integer status) {

            if (adapter.getItemCount()!=0) {
                hintView.setText("");
                return;
            }

            String hintText = "";
            switch(status) {
                case 0:
                    hintText = getString(R.string.load_more);
                    break;
                case 1:
                    hintText = getString(R.string.send_failed);
                    break;
                case 2:
                    hintText = getString(R.string.error_no_data);
                    break;
            }
            hintView.setText(hintText);
        }

        /**
         * An empty or null list leaves the current status text in place; only a non-empty list
         * clears it.
         */
        private static void updateRankList(RankListAdapter adapter, TextView hintView, ArrayList list) {
            adapter.setItems(list);
            if (list!=null && list.size()>0) {
                hintView.setText("");
            }
        }

        private String gameType;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // newInstance always sets both keys, so these reads find values when the fragment is
            // created through it.
            showMore = getArguments().getBoolean("c", false);
            gameType = getArguments().getString("t");
            // Scoped to the activity, so both tabs, the dialog and the launcher share one loader
            // and its paging state.
            viewModel = new ViewModelProvider(getActivity()).get(RankViewModel.class);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_chats, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            RecyclerView mRecentList = view.findViewById(R.id.list_recent);
            TextView hintEmpty = view.findViewById(R.id.tv_empty);
            hintEmpty.setVisibility(View.VISIBLE);
            hintEmpty.setTextColor(0xff000000);
            hintEmpty.setText("");
            final LinearLayoutManager layout = new LinearLayoutManager(getActivity());
            mRecentList.setLayoutManager(layout);
            RankListAdapter adapter = new RankListAdapter(this, TextUtils.equals("tile", gameType));
            mRecentList.setAdapter(adapter);

            // Only the paged list asks for more rows. When scrolling stops with the last row
            // visible, refreshRankIfNeeded loads the next page unless a load is running or the end
            // was reached.
            if (showMore) {
                mRecentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        switch (newState) {
                            case RecyclerView.SCROLL_STATE_IDLE:
                                if (layout.findLastVisibleItemPosition() == adapter.getItemCount() - 1){
                                    // 这里会检测当前状态，可以重复调用
                                    viewModel.refreshRankIfNeeded(getContext(), gameType);
                                }
                                break;
                        }
                    }
                });
            }

            // showMore true maps to type 2 (all rows fetched so far from "d"); false maps to type
            // 1 (the "b" list from the first page only).
            final int targetType = showMore?2:1;

            viewModel.getRankStatus(targetType).observe(getViewLifecycleOwner(), (status)-> updateEmptyText(adapter, hintEmpty, (Integer) status));

            viewModel.getRankData(targetType).observe(getViewLifecycleOwner(), datalist-> updateRankList(adapter, hintEmpty, (ArrayList) datalist));

        }
    }

    /**
     * Profile of one ranked user, parsed from the response's "u" array. Missing keys become 0 or
     * an empty string, so parsing never throws.
     */
    public static class RankEntry {

        public final long time;
        public final String userId;
        public final String imageName;
        public final String name;
        public final int gender;
        public final String country;
        public final int isVip;

        public RankEntry(JSONObject jsObj) {
            this.time = jsObj.optLong("st", 0);
            this.userId = jsObj.optString("h", "");
            this.imageName = jsObj.optString("img", "");
            this.name = jsObj.optString("n", "");
            this.gender = jsObj.optInt("g", 0);
            this.country = jsObj.optString("c", "");
            this.isVip = jsObj.optInt("is_vip", 0);
        }

    }

    public String getGameUrl() {
        return gameUrl;
    }

    /**
     * Loads an app-open ad for adSlotId with a 3-second timeout. On success the ad is stored in
     * appOpenAd for showAppOpenAdIfReady or showAdIfReady to display. Each dismissal stamps
     * lastAdShownTime, starts loading the next ad, notifies resultListener, and marks the page as
     * rewarded when an item command triggered the ad.
     */
    private void loadAppOpenAd() {

        PAGAppOpenRequest request = new PAGAppOpenRequest();
        request.setTimeout(3000);
        PAGAppOpenAd.loadAd(adSlotId, request, new PAGAppOpenAdLoadListener() {
            @Override
            public void onAdLoaded(PAGAppOpenAd ad) {

                // Replaces any previously stored ad; nothing is shown here.
                appOpenAd = ad;


                LogUtil.logInfoWithClass(this.getClass(), "panglee loadded!");

                ad.setAdInteractionListener(new PAGAppOpenAdInteractionListener() {

                    @Override
                    public void onAdClicked() {
                    }

                    @Override
                    public void onAdDismissed() {

                        // Keeps exceptions from the listener or the page script out of the SDK
                        // callback.
                        try {
                            lastAdShownTime = System.currentTimeMillis();
                            loadAppOpenAd();
                            if (resultListener!=null) {
                                resultListener.onUpdate(0, null);
                            }

                            // Runs only after an "item," command recorded a selection and its
                            // WebView; a dismissal of any other ad skips this step.
                            if (!TextUtils.isEmpty(selectedItem) && gameWebView != null)
                                markAdWatchedScript(gameWebView);

                            // Cleared so a later, unrelated dismissal does not mark the page
                            // again.
                            selectedItem = null;
                            gameWebView = null;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onAdShowed() {
                    }
                });

            }

            // Any failure switches off the static adsEnabled, so later constructors and
            // showAppOpenAdIfReady stop requesting ads for every game in the process.
            @Override
            public void onError(int code, String message) {
                // load error
                adsEnabled = false;
                LogUtil.logInfoWithClass(this.getClass(), "xangle load error with code:" + code + " / msg:" + message);

            }
        });
    }

    private PAGAppOpenAd appOpenAd = null;


    /**
     * Notified with state 0 and a null result after each ad dismissal; null when the two-argument
     * constructor is used.
     */
    private UpdateListener resultListener;

    /**
     * selectedItem and gameWebView are set together by "item,1" to "item,3" and are read and
     * cleared in onAdDismissed.
     */
    private String selectedItem = null;
    private WebView gameWebView = null;
    /**
     * Preference key holding the month string from getDataString for the last time the tile hint
     * was shown.
     */
    private static final String KEY_GAME_DATE = "gtile";

    /**
     * Builds "year:month" from server time using Calendar's zero-based months. The string changes
     * once per calendar month in the device's default time zone.
     */
    private String getDataString() {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ServerTime.getServerTime());
        return c.get(Calendar.YEAR) + ":" + c.get(Calendar.MONTH);
    }

    /**
     * Score waiting to be uploaded, or -1 when none. Set by "d," commands and onScoreReceived;
     * reset after each submit or screenshot upload.
     */
    private int pendingScore = -1;
    /**
     * True when the stored month differs from the current one, including on first run, when
     * nothing is stored and the default "" never matches.
     */
    private boolean isTileHintDue(Context context) {
        final String dataStr = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_GAME_DATE, "");
        return !TextUtils.equals(dataStr, getDataString());
    }

    /**
     * Requires a type that findGameInfo can resolve, since info.adUnitId is read without a null
     * check. isTileGame must be settled before gameUrl, because buildGameUrl takes it as
     * onceMatch.
     */
    public GameLauncher(final FragmentActivity activity, final String type, UpdateListener listener) {
        this.activity = activity;
        this.gameType = type;
        this.resultListener = listener;
        try {
            // The vibrator can stay null here; vibrateFeedback swallows the resulting exception.
            vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Exception e) {
        }
        final GameInfo info = findGameInfo(type);
        adSlotId = info.adUnitId;
        startTime = serverTimeNow();
        rankViewModel = new ViewModelProvider(activity).get(RankViewModel.class);
        if (TextUtils.equals(type, "tile") && isTileHintDue(activity)) {
            isTileGame = true;
        } else {
            isTileGame = false;
        }
        gameUrl = info.buildGameUrl(this.activity, isTileGame);
        // Uses the current thread's looper, so the launcher must be constructed on a thread that
        // has one, such as the main thread.
        handler = new Handler();
        if (appOpenAd != null) {
            showAppOpenAdIfReady();
        } else if (adsEnabled) {
            loadAppOpenAd();
        }
    }

    public GameLauncher(final FragmentActivity activity, final String type) {
        this(activity, type, null);
    }

    /**
     * Returns IMWrapper.getUptime(). Play durations and the rank end-time comparisons all use this
     * same clock.
     */
    private static long serverTimeNow() {
        return IMWrapper.getUptime();
    }

    /**
     * Runs on a worker thread. A successful response carries the user's best score as "d", which
     * is stored in bestScore and handed to the listener. When the best equals this score, the
     * ranking is force-refreshed if the full list is empty or its last row scores lower. For
     * example, with a last row of "120" and a new best of 150, the list reloads; with 100 it does
     * not.
     */
    private void uploadScore(int score, Bitmap bitmap, UpdateListener listener, Activity activity) {

        try {
            final long duration = (serverTimeNow() - startTime) / 1000;
            final JsonRequest r = new ScoreUploadRequest(String.valueOf(score), adType, duration, bitmap);

            if (r.execute() == 0) {
                final long userBest = r.json.optLong("d", -1);
                bestScore = userBest;

                if (listener != null) {
                    listener.onUpdate(0, (int)userBest);
                }

                if (userBest == score) {
                    // The full list's value is null until a first load has posted it; in that case
                    // no refresh is triggered.
                    final ArrayList<Pair<String[], RankEntry>> data = (ArrayList<Pair<String[], RankEntry>>) rankViewModel.getRankData(2).getValue();
                    if (data != null) {
                        if (data.size() == 0) {
                            rankViewModel.forceRefreshRank(activity, gameType, true);
                        } else {
                            // first[1] is the score string built by parseRankData, so parsing it
                            // back to an int is expected to succeed.
                            final int oldValue = Integer.parseInt(data.get(data.size() - 1).first[1]);
                            if (oldValue < score) {
                                rankViewModel.forceRefreshRank(activity, gameType, true);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dialog with two ranking tabs and a countdown to the end of the current period. On creation
     * it asks for a non-forced refresh, which reuses rows already loaded by an earlier showing.
     */
    public static class RankDialogFragment extends DialogFragment {

        private RankViewModel viewModel;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            viewModel = new ViewModelProvider(getActivity()).get(RankViewModel.class);
            gameType = getArguments().getString("type", "");
            // withoutTimeout false returns early when rows are already cached or the end was
            // reached, so reopening the dialog does not refetch.
            viewModel.forceRefreshRank(getContext(), gameType, false);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view =  inflater.inflate(R.layout.dialog_game_rank, container, false);

            return view;
        }

        private long endTime = -1;
        private String gameType = "";

        private void onCloseClicked(View v) {
            dismiss();
        }

        /**
         * Position 0 is labelled this month and shows the paged "d" list, because GamePagerAdapter
         * passes c=true for it. Every other position is labelled last month and shows the "b"
         * list.
         */
        private static void configureTab(TabLayout.Tab tab, int position) {
            switch(position) {
                case 0: {
                    tab.setText(R.string.this_month);
                }break;
                default:{
                    tab.setText(R.string.last_month);
                }
            }
        }

        /**
         * End times already in the past are ignored; a future one is stored and starts the
         * countdown updater.
         */
        private void updateEndTime(Handler handler, Runnable endTimeUpdator, Long time) {
            if (time >= serverTimeNow()) {
                endTime = time;
                handler.post(endTimeUpdator);
            }
        }

        /**
         * On resume the countdown restarts if an end time is known. On pause every callback on
         * this dialog's private handler is removed, which stops the 500 ms ticks.
         */
        private void onLifecycleEvent(Handler handler, Runnable endTimeUpdator, LifecycleOwner source, Lifecycle.Event event) {
            if (event.equals(Lifecycle.Event.ON_RESUME)) {
                if (endTime > 0) {
                    handler.post(endTimeUpdator);
                }
            } else if (event.equals(Lifecycle.Event.ON_PAUSE)) {
                handler.removeCallbacksAndMessages(null);
            }
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);


            // In portrait the dialog is the screen width minus 30 dp by 600 dp. Otherwise it is a
            // square whose side is the shorter display side minus 30 dp; for example, a shorter
            // side of 1080 px at density 3 gives 1080 − 90 = 990 px.
            if (getActivity().getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
                getDialog().getWindow().setLayout(Util.getScreenWidth(getActivity()) - Util.dpToPx(getActivity(), 30),Util.dpToPx(getActivity(), 600));
            } else {
                final int [] size = Util.getDisplayMetricsSize(getActivity());
                getDialog().getWindow().setLayout(Math.min(size[0], size[1])- Util.dpToPx(getActivity(), 30),Math.min(size[0], size[1])- Util.dpToPx(getActivity(), 30));
            }

            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // SRC_ATOP recolours the background drawable while keeping its shape, so the dialog
            // takes the game's background colour.
            view.getBackground().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(GameLauncher.getBackgroundColor((gameType)), BlendModeCompat.SRC_ATOP));

            final ImageView closeButton = view.findViewById(android.R.id.closeButton);
            closeButton.setColorFilter(GameLauncher.getTintColor(gameType));
            closeButton.setOnClickListener((v)->onCloseClicked(v));

            final TabLayout tabLayout = view.findViewById(R.id.tab_layout);
            // Masking the tint with 0xafffffff caps the alpha of unselected tab text. For example,
            // white −1 (0xffffffff) becomes 0xafffffff, the same colour but partly transparent;
            // the selected tab keeps the full tint.
            tabLayout.setTabTextColors(GameLauncher.getTintColor(gameType) & 0xafffffff, GameLauncher.getTintColor(gameType));

            // 替换tabbar的颜色
            ((ViewGroup)view).getChildAt(0).getBackground().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(GameLauncher.getPrimaryColor(gameType), BlendModeCompat.SRC_ATOP));

            // Same idea as the tab text: the indicator uses the tint with its alpha capped at
            // 0x9a.
            tabLayout.setSelectedTabIndicatorColor(GameLauncher.getTintColor(gameType) & 0x9affffff);

            final ViewPager2 viewPager = view.findViewById(R.id.filter_vp);
            GamePagerAdapter gamePagerAdapter = new GamePagerAdapter(this, gameType);
            viewPager.setAdapter(gamePagerAdapter);

            new TabLayoutMediator(tabLayout, viewPager, (GameLauncher.RankDialogFragment::configureTab)).attach();

            final TextView title = view.findViewById(android.R.id.text1);

            // The countdown title belongs to the current period, so it is shown only on the first
            // tab.
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    if (position == 0) {
                        title.setVisibility(View.VISIBLE);
                    } else {
                        title.setVisibility(View.GONE);
                    }
                }
            });

            final Handler handler = new Handler();
            // Reschedules itself every 500 ms, first removing pending callbacks so posts from the
            // observer and from resume do not stack. Once the end time passes, each tick asks for
            // a forced reload, which is ignored while a load runs. This continues until a future
            // endts arrives through getEndTimeData and replaces endTime.
            final Runnable endTimeUpdator = new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacksAndMessages(null);
                    if (endTime > 0) {
                        if (endTime <= serverTimeNow()) {
                            viewModel.forceRefreshRank(getContext(), gameType, true);
                            title.setText("");
                        } else {
                            // Abbreviated relative text for the remaining time, at one-second
                            // resolution, inserted into the end_in string.
                            CharSequence endTimeString = DateUtils.getRelativeTimeSpanString(endTime, serverTimeNow(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
                            title.setText(getContext().getString(R.string.end_in, endTimeString));
                        }
                        handler.postDelayed(this, 500);
                    }
                }
            };

            viewModel.getEndTimeData().observe(getViewLifecycleOwner(), value -> updateEndTime(handler, endTimeUpdator, (Long) value));

            // Tied to the view's lifecycle, so the countdown pauses and resumes with the dialog's
            // view.
            getViewLifecycleOwner().getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> onLifecycleEvent(handler, endTimeUpdator, source, event));
        }
    }

    private static void logJsDownload(String result) { }

    /**
     * Always two pages; position 0 gets the paged list for the current period and position 1 the
     * first-page list.
     */
    private static final class GamePagerAdapter extends FragmentStateAdapter {

        private final String gameType;

        public GamePagerAdapter(Fragment fragment, String type) {
            super(fragment);
            this.gameType = type;
        }

        @Override
        public int getItemCount() {
            return 2;
        }

        @Override
        public Fragment createFragment(int position) {
            return RankListFragment.newInstance(this.gameType, position == 0);
        }
    }

    /**
     * Binds rows of the form ([token, score], RankEntry). Stable ids are simply row positions.
     */
    private static class RankListAdapter extends RecyclerView.Adapter {

        private final Fragment fragment;
        private final LayoutInflater vi;
        private final boolean tileMode;

        public RankListAdapter(Fragment f, boolean mode) {
            super();
            fragment = f;
            vi = LayoutInflater.from(f.getActivity());
            this.setHasStableIds(true);
            this.tileMode = mode;
            final Handler handler = new Handler();
            // Created on the constructing thread, the main thread for a fragment, so avatar-loader
            // callbacks arriving on other threads can be posted back to it.
            this.progressListener = (state, result)->this.onProgressUpdate(handler, state, result);
        }

        private void refreshItems() {
            notifyDataSetChanged();
        }

        private void onProgressUpdate(Handler handler, int state, Object result) {
            if (state == 0) {
                // 如果更新了头像或者名字，显然是需要去主线刷新
                handler.post(RankListAdapter.this::refreshItems);
            }
        }

        private final UpdateListener progressListener;

        private ArrayList<Pair<String[], GameLauncher.RankEntry>> items = new ArrayList<>();

        /**
         * Row tokens have the form "h_<id>". The prefix is stripped, and the id is compared with
         * ServerStub.sessionToken to recognise the user's own row; any other form shows the
         * invalid toast. A negative position means the holder is no longer bound, and the click is
         * ignored.
         */
        private void onItemClicked(RankViewHolder holder, View view) {

            final int pos = holder.getBindingAdapterPosition();

            if (pos>=0) {
                final Pair<String[], GameLauncher.RankEntry> item = items.get(pos);
                String htoken = item.first[0];
                if (htoken.startsWith("h_")) {
                    htoken = htoken.substring(2);
                    if (TextUtils.equals(htoken, ServerStub.sessionToken)) {
                        Util.showShortToastRes(fragment.getActivity(), R.string.this_is_yourself);
                        return;
                    }
                    NavTransitions.openProfileWithLookup(fragment.getActivity(), htoken, 0);
                } else {
                    Util.showShortToastRes(fragment.getActivity(), R.string.error_invalid);
                }
            }

        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((RankViewHolder)holder, position);
        }

        /**
         * The displayed rank is the position plus one. Tile rankings show the score as "Level N";
         * other games show the raw score string.
         */
        public void bindItem(RankViewHolder holder, int position) {
            final Pair<String[], GameLauncher.RankEntry> item = items.get(position);
            final GameLauncher.RankEntry user = item.second;

            holder.rank.setText(String.valueOf(position + 1));
            String iconUrl = user.imageName;

            Buddy.loadAvatar(fragment.getActivity(), IMWrapper.getInstance(), holder.avatar, iconUrl,  user.gender, progressListener);
            holder.name.setText(user.name);

            if (tileMode) {
                holder.earnings.setText("Level " + item.first[1]);
            } else {
                holder.earnings.setText(item.first[1]);
            }
        }

        @Override
        public RankViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View v = vi.inflate(R.layout.item_rank_list_default, parent, false);
            RankViewHolder result = new RankViewHolder(v);
            result.rank.setTextColor(Color.BLACK);
            result.name.setTextColor(Color.BLACK);
            result.earnings.setTextColor(Color.BLACK);

            v.setOnClickListener((view)->onItemClicked(result, view));
            return result;
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setItems(ArrayList<Pair<String[], GameLauncher.RankEntry>> data) {
            items = data;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * With stable ids turned on, the id is the position, so a row's id changes whenever the
         * list above it changes.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    public static class RankViewHolder extends RecyclerView.ViewHolder {

        public final TextView rank;
        public final ImageView avatar;
        public final TextView name;
        public final TextView earnings;
        public RankViewHolder(View v) {
            super(v);
            rank = v.findViewById(R.id.rank);
            avatar = v.findViewById(R.id.iv);
            name =  v.findViewById(R.id.tv);
            earnings = v.findViewById(R.id.tv_earnings);
            // Removes any drawables set in the layout so the score shows as plain text.
            earnings.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Sets window.watchedAD = 1 in the page after a rewarded ad; the script's result is discarded.
     */
    private static void markAdWatchedScript(WebView webView) {
        webView.evaluateJavascript("javascript: window.watchedAD = 1;",  (val) -> onWatchedAdResult(val));
    }

    /**
     * Inner class so it can read the launcher's gameType and activity. Without an image, the
     * fields travel as request parameters through the base JsonRequest. With an image, the same
     * fields go in the URL query and the JPEG is sent as a multipart body. Both modes sign with k,
     * the MD5 hex of a fixed prefix, the session token, gameType plus "x", the score and ts.
     */
    public class ScoreUploadRequest extends JsonRequest {

        private final boolean noBitmap;

        private String score;

        private long duration;

        private int adFlag;

        private Bitmap bitmap;

        public ScoreUploadRequest(String score, int ad, long duration, Bitmap image) {
            super(true, image == null);

            this.noBitmap = image==null;

            if (this.noBitmap) {
                // The "x" suffix matches the type that loadRankPage sends, so uploads and rank
                // queries name the same board.
                requester.putString("gt", gameType + "x");
                requester.putString("d", score);
                long ts = serverTimeNow();
                requester.putLong("ts", ts);
                // For example, gameType "jump", score "250" and ts 123456 give the signed middle
                // part "jumpx250123456".
                final String middlePart =  gameType + "x" + score + ts;
                final String k =  Util.md5Hex( "YOUR_SCORE_SALT_" + ServerStub.sessionToken +  middlePart);
                requester.putString("k", k);
                requester.putInt("ad", ad);
                requester.putLong("du",  duration);
                requester.putString("f", "h");
                this.bitmap = image;
            } else {
                this.score = score;
                this.adFlag = ad;
                this.duration = duration;
                this.bitmap = image;
            }
        }

        @Override
        protected String getUrl() {
            if (noBitmap) {
                return ServerUrls.at("https://scores.example/g/upload_score");
            }

            // ts is read when the URL is built, so the signature covers the moment fetchJson calls
            // this method.
            long ts = serverTimeNow();
            final String middlePart =  gameType + "x" + score + ts;
            final String k =  Util.md5Hex("YOUR_SCORE_SALT_" + ServerStub.sessionToken + middlePart);
            return ServerUrls.at("https://scores.example/g/upload_score")
                    + "?s=" + BaseRequest.sessionId + "&gt=" + gameType + "x" + "&d=" + score + "&ts=" + ts + "&k=" + k + "&ad=" + adFlag
                    + "&du=" + duration + "&f=h";
        }

        /**
         * Compresses the image as JPEG at quality 60, then recycles and clears the bitmap, so the
         * image is sent once per request. The app-signature digest from getSigningHash is passed
         * to the uploader. Any exception ends in a null result.
         */
        @Override
        protected JSONObject fetchJson() {
            if (noBitmap) return super.fetchJson();
            try {
                URL url = new URL(getUrl());

                MultipartUploader upload = new MultipartUploader(url, getSigningHash(activity, "SHA"));

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);

                byte[] data = bos.toByteArray();
                bitmap.recycle();
                bitmap = null;
                bos.close();

                upload.addBytesPart("img", data);
                String retV = upload.finish();
                LogUtil.logInfo("IRequest", "upload score ret:" + retV + " bytes length:" + data.length);
                return new JSONObject(retV);

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Activity-scoped paging state for one game's ranking. rankList accumulates raw [token, score]
     * rows from "d" across pages, and userMap holds the profiles from "u" by user id. Type 1 data
     * is the "b" list from the first page; type 2 data is every accumulated row that has a known
     * profile.
     */
    public static class RankViewModel extends ViewModel {

        private final MutableLiveData<ArrayList<Pair<String[], GameLauncher.RankEntry>>> rankList1 = new MutableLiveData<>();
        private final MutableLiveData<ArrayList<Pair<String[], GameLauncher.RankEntry>>> rankList2 = new MutableLiveData<>();

        private final MutableLiveData<Integer> status1 = new MutableLiveData<>();
        private final MutableLiveData<Integer> status2 = new MutableLiveData<>();

        /**
         * Only 1 and 2 are valid types; any other value returns null.
         */
        public LiveData getRankStatus(int type) {
            if (type == 1) {
                return status1;
            } else if (type == 2) {
                return status2;
            }
            return null;
        }

        public LiveData getRankData(int type) {
            if (type == 1) {
                return rankList1;
            } else if (type == 2) {
                return rankList2;
            }
            return null;
        }

        public LiveData getEndTimeData() {
            return endTime;
        }

        private final MutableLiveData<Long> endTime = new MutableLiveData();

        /**
         * loading prevents overlapping fetches, and endReached stops paging. refreshRankIfNeeded
         * sets loading, and loadRankPage clears it on the worker thread.
         */
        private boolean loading = false;
        private boolean endReached = false;

        private final ArrayList<String[]> rankList = new ArrayList<>();
        private final HashMap<String, GameLauncher.RankEntry> userMap = new HashMap<>();

        // 状态：0 加载中，1 失败，2 无数据，3 有数据
        private void loadRankPage(String type) {
            // Runs on a worker thread. The offset sent is the number of rows already held, so the
            // first call loads from 0. status1 and rankList1 change only on the first page. Paging
            // ends when a page returns no "d" rows or the total passes 90; for example, two pages
            // of 50 reach 100 and stop.
            final boolean firstPage = rankList.size() == 0;
            if (firstPage) status1.postValue(0);
            status2.postValue(0);
            final RankRequest r = new RankRequest(type + "x", rankList.size());
            if (r.execute() == 0) {
                // endts is posted only when the response has it, so an older end time stays in
                // effect otherwise.
                if (r.json.has("endts")) {
                    final long nextEnd = r.json.optLong("endts", -1);
                    endTime.postValue(nextEnd);
                }

                Pair<ArrayList<String[]>, ArrayList<String[]>> data = r.parseRankData();

                if (data.second.size() == 0) {
                    endReached = true;
                }

                rankList.addAll(data.second);

                if (rankList.size() > 90) {
                    endReached = true;
                }

                ArrayList<GameLauncher.RankEntry> users = r.parseRankUsers();
                for (GameLauncher.RankEntry user : users) {
                    userMap.put(user.userId, user);
                }

                if (firstPage) {
                    ArrayList<Pair<String[], GameLauncher.RankEntry>> vData = new ArrayList<>(data.first.size());
                    for (String[] item : data.first) {
                        // The user id is the token text after the first "_", so "h_abc" gives
                        // "abc". Rows whose user is missing from "u" are dropped from the
                        // displayed list.
                        String userId = item[0].split("_")[1];
                        if (userMap.containsKey(userId)) {
                            vData.add(new Pair<>(item, userMap.get(userId)));
                        }
                    }
                    rankList1.postValue(vData);
                    status1.postValue(vData.size()==0?2:3);
                }

                // Rebuilds the whole displayed list from every accumulated row on each page, so
                // rankList2 always holds everything fetched so far.
                ArrayList<Pair<String[], GameLauncher.RankEntry>> vData = new ArrayList<>(rankList.size());
                for (String[] item : rankList) {
                    String userId = item[0].split("_")[1];
                    if (userMap.containsKey(userId)) {
                        vData.add(new Pair<>(item, userMap.get(userId)));
                    }
                }
                rankList2.postValue(vData);
                status2.postValue(vData.size()==0?2:3);

                // Cleared only after all values are posted, so a scroll-triggered request cannot
                // start before this page is published.
                loading = false;
            } else {
                if (firstPage) status1.postValue(1);

                status2.postValue(1);
                loading = false;
            }
        }

        /**
         * No-op while a load is running or after the end was reached; otherwise marks loading and
         * fetches the next page on the worker pool.
         */
        public void refreshRankIfNeeded(Context context, String type) {
            if (loading) return;
            if (endReached) return;

            loading = true;
            ChatDataHelper.workerPool.execute(() -> loadRankPage(type));
        }

        /**
         * With withoutTimeout false, cached rows or a reached end make this return at once.
         * Otherwise, unless a load is running, it empties both published lists and the cache and
         * reloads from offset 0.
         */
        public void forceRefreshRank(Context context, String type, boolean withoutTimeout) {
            if (rankList.size() > 0 || endReached) {
                if (withoutTimeout == false) {
                    return;
                }
            }
            if (loading) return;
            rankList1.postValue(new ArrayList<>());
            rankList2.postValue(new ArrayList<>());
            rankList.clear();
            endReached = false;
            refreshRankIfNeeded(context, type);
        }
    }

    public static class RankRequest extends JsonRequest {

        public RankRequest(String gameType, int offset) {
            super(true, true);
            requester.putString("gt", gameType);
            requester.putInt("u", 1);
            // The first page is requested without "of".
            if (offset > 0) {
                requester.putInt("of", offset);
            }
        }

        @Override
        protected String getUrl() {
            return ServerUrls.at("https://scores.example/g/get_game_rank");
        }

        /**
         * Converts the "b" and "d" arrays into [h, d] string pairs, returned as first and second
         * respectively. An entry missing either key is skipped, and a missing array gives an empty
         * list.
         */
        public Pair<ArrayList<String[]>, ArrayList<String[]>> parseRankData() {
            JSONArray ja = json.optJSONArray("b");
            int len1 = ja == null ? 0 : ja.length();
            ArrayList<String[]> rankList1 = new ArrayList<>(len1);
            for (int i = 0; i < len1; ++i) {
                JSONObject jo = ja.optJSONObject(i);
                if (jo != null) {
                    try {
                        rankList1.add(new String[]{jo.getString("h"), String.valueOf(jo.getLong("d"))});
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            ja = json.optJSONArray("d");
            int len2 = ja == null ? 0 : ja.length();
            ArrayList<String[]> rankList2 = new ArrayList<>(len2);
            for (int i = 0; i < len2; ++i) {
                JSONObject jo = ja.optJSONObject(i);
                if (jo != null) {
                    try {
                        rankList2.add(new String[]{jo.getString("h"), String.valueOf(jo.getLong("d"))});
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return new Pair<>(rankList1, rankList2);
        }

        /**
         * Returns an empty list when "u" is absent; non-object elements are skipped.
         */
        public ArrayList<GameLauncher.RankEntry> parseRankUsers() {
            final JSONArray userArray = json.optJSONArray("u");
            if (userArray != null) {
                final ArrayList<GameLauncher.RankEntry> sessionIds = new ArrayList<>(userArray.length());
                for (int i = 0; i < userArray.length(); ++i) {
                    final JSONObject jo = userArray.optJSONObject(i);
                    if (jo != null) {
                        sessionIds.add(new GameLauncher.RankEntry(jo));
                    }
                }
                return sessionIds;
            }
            return new ArrayList<>();
        }
    }

    /**
     * Clamps values of zero or below to 1, so the page always receives a positive record. For
     * example, the −1 reported when the response lacked "d" becomes 1.
     */
    private static void sendScoreScript(WebView webView, int score) {

        if (score<=0) score = 1;

        String script = "javascript:window.score_record = " + score + ";";
        webView.evaluateJavascript(script,  (val) -> onScoreRecordResult(val));
    }

    private static void onWatchedAdResult(String couldWatch) { }

    private static void onScoreRecordResult(String result) { }

    /**
     * Each call adds an observer bound to this activity's lifecycle, so the activity shows ads
     * posted to adEvent while it is started.
     */
    public static void preloadAppOpenAd(FragmentActivity activity) {
        adEvent.observe(activity, (holder)->showAppOpenAd(activity, (AdHolder) holder));
    }

    /**
     * Clears the holder after showing, so a redelivered value does not show the same ad again.
     */
    private static void showAppOpenAd(FragmentActivity activity, AdHolder holder) {
        PAGAppOpenAd ad = holder.ad;
        if (ad != null) {
            ad.show(activity);
            holder.ad = null;
        }
    }

    public String getIconUrl() {
        return getGameIconUrl(gameType);
    }

    /**
     * Stores the current month, so isTileHintDue stays false until the month changes.
     */
    private void saveTileHintDate(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_GAME_DATE, getDataString()).apply();
    }

    /**
     * Accepts either a data URL such as "data:image/png;base64,...", taking the text after the
     * first comma, or bare Base64. Bad Base64 throws, which the caller in down() catches.
     */
    private static Bitmap decodeBase64Bitmap(String b64) {
        final int offset;
        if (b64.contains(",")) {
            offset = 1;
        } else {
            offset = 0;
        }
        byte[] dataBytes = Base64.decode(b64.split(",")[offset], Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(dataBytes, 0, dataBytes.length);
    }

    public int getPrimaryColorOfGame() {
        return getPrimaryColor(gameType);
    }

    /**
     * Shows the game icon over a layout tinted with the game's primary colour until the page
     * finishes loading. A main-frame error or an SSL error shows a toast and closes the screen.
     * JavaScript is enabled either way; enableJavaScript decides only whether the alert command
     * channel and the "java" bridge are installed.
     */
    public void setupWebView(WebView webView, boolean enableJavaScript) {
        final ImageView placeHolder = activity.findViewById(R.id.place_holder);
        if (placeHolder!=null) {
            RequestManagers.with(activity).load(getIconUrl()).into(placeHolder);
        }
        final View layout = activity.findViewById(R.id.layout);
        layout.setBackgroundColor(getPrimaryColorOfGame());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
                if (placeHolder!=null) placeHolder.setVisibility(View.GONE);
                layout.setBackgroundColor(0xff000000);
                // Recorded only after a successful page load, so a failed load leaves the tile
                // hint due for the next launch.
                if (isTileGame) {
                    saveTileHintDate(activity);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request,  error);
                // Failures of subresources are ignored; only the main document closes the screen.
                if (!request.isForMainFrame()) return;
                Util.showShortToastRes(activity, R.string.error_try_later);
                NavTransitions.finishWithTransition(activity);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default WebViewClient handling cancels the load, and then the activity is
                // closed.
                super.onReceivedSslError(view, handler, error);
                Util.showShortToastRes(activity, R.string.error_try_later);
                NavTransitions.finishWithTransition(activity);
            }

        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        if (enableJavaScript) {
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                    if (!(TextUtils.isEmpty(message))) {
                        handleJsCommand(webView, message);
                    }

                    result.confirm();
                    return true;
                }

            });

            // Called by the script from injectDownloadScript with a data URL; JavascriptInterface
            // methods run on a WebView background thread. It cancels the delayed submit, so the
            // pending score goes out once, with the screenshot. If no score is pending,
            // pendingScore is −1 and requestScoreUpload drops it.
            webView.addJavascriptInterface(new Object() {
                // 网页把截图以base64回传，连同待提交的分数一起上传
                @JavascriptInterface
                public void down(String data) {
                    try {
                        Bitmap bitmap = decodeBase64Bitmap(data);
                        handler.removeCallbacksAndMessages(null);
                        requestScoreUpload(activity, pendingScore, bitmap, (type, result) -> postScoreRecordCallback(webView, type, result));
                        pendingScore = -1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, "java");
        }
    }

    public void showPremiumPrompt() {
        BuyVipDialogs.show(activity);
    }

    public void showShareDialog() {
        // A missing user id is passed as an empty string.
        String currentId = OptionStore.getCurrentId(activity);
        if (currentId == null) {
            currentId = "";
        }
        String link = GameLauncher.getPlayLink(gameType);
        ChatDataHelper.createShareDialog(activity, link, currentId, 3).show();
    }

    /**
     * VIP users never see ads here. Otherwise a stored ad is shown and cleared, or a load starts
     * when none is stored and ads are enabled. Unlike showAdIfReady, there is no 8-second gap.
     */
    public void showAppOpenAdIfReady() {
        if(ChatDataHelper.isVip(activity)) return;
        try {
            if (appOpenAd != null) {
                appOpenAd.show(activity);
                appOpenAd = null;
            } else if (adsEnabled) {
                loadAppOpenAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showRankDialog(FragmentActivity activity) {
        Bundle bundle = new Bundle();
        bundle.putString("type", gameType);
        GameLauncher.RankDialogFragment dialogFragment =  new GameLauncher.RankDialogFragment();
        dialogFragment.setArguments(bundle);

        // The tag includes the game type, so dialogs for different games get distinct tags.
        dialogFragment.show(activity.getSupportFragmentManager(), "rank"+gameType);
    }

    public void vibrateFeedback() {
        try {
            // Pattern of 0 ms delay then 10 ms on, with −1 for no repeat. Any exception, including
            // a null vibrator, is swallowed.
            vibrator.vibrate(new long[] {0, 10}, -1);
        } catch (Exception e) {
        }
    }

    /**
     * Within 8000 ms of the last dismissal nothing happens. Otherwise a stored ad is wrapped in a
     * holder and posted to adEvent, and showing is left to the activities registered through
     * preloadAppOpenAd.
     */
    public void showAdIfReady() {
        long now = System.currentTimeMillis();
        if (now-lastAdShownTime<=8000) {
            return;
        }

        if (appOpenAd != null) {
            AdHolder holder = new AdHolder();
            holder.ad = appOpenAd;
            adEvent.postValue(holder);
        }
    }

    /**
     * Returns silently when the game is unknown or not upload-enabled, the score is zero or below,
     * the device is offline, or the chat server is not connected. In those cases the listener is
     * never called, so the page gets no score_record.
     */
    public void requestScoreUpload(final Activity activity, final int score, final Bitmap bitmap, final UpdateListener listener) {
        final GameLauncher.GameInfo item = findGameInfo(gameType);
        if (item == null || !item.supportsScoreUpload) {
            return;
        }
        if (score <= 0) {
            return;
        }

        if (!Util.isNetworkConnected(activity)) {
            return;
        }

        // 需要在线才能提交
        if (!ServerStub.isConnected()) {
            return;
        }

        ChatDataHelper.workerPool.execute(() -> uploadScore(score, bitmap, listener, activity));
    }

    /**
     * Uploads at once, without an image, when the score beats both bestScore and the score already
     * pending. For example, with a best of 120, "150" is uploaded and "100" is ignored. An
     * unparsable score becomes −1, which fails these checks whenever bestScore is at least −1, and
     * requestScoreUpload rejects non-positive values anyway.
     */
    public void onScoreReceived(String score) {
        int value;
        try {
            value = Integer.parseInt(score);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            value = -1;
        }
        if (bestScore >= value) return;
        if (pendingScore >= value) {
            return;
        }
        pendingScore = value;
        requestScoreUpload(activity, pendingScore, null, null);
    }

    /**
     * "domino" has a fixed icon outside the catalogue; unknown types give "".
     */
    public static String getGameIconUrl(String type) {
        if (TextUtils.equals(type, "domino")) {

            return ServerUrls.thumbCdnUrl + "img/icon_game_domino.png";

        }

        GameLauncher.GameInfo item = findGameInfo(type);
        return item != null ? item.getIconUrl() : "";
    }

    /**
     * "domino" has a fixed colour; unknown types give −1.
     */
    public static int getPrimaryColor(String type) {
        if (TextUtils.equals(type, "domino")) {
            return -12736131;
        }
        GameLauncher.GameInfo item = findGameInfo(type);
        return item != null ? item.primaryColor : -1;
    }

    public static int getTintColor(String type) {
        // Unlike the other colour lookups, there is no "domino" case here, so it falls through to
        // −1 when not catalogued.
        GameLauncher.GameInfo item = findGameInfo(type);
        return item != null ? item.tintColor : -1;
    }

    public static int getBackgroundColor(String type) {
        if (TextUtils.equals(type, "domino")) {
            return -7937091;
        }

        GameLauncher.GameInfo item = findGameInfo(type);
        return item != null ? item.backgroundColor : -1;
    }

    public static String getGameName(Context context, String type) {
        GameLauncher.GameInfo item = findGameInfo(type);
        return item != null ? item.getTitle(context) : "";
    }

    // 取本应用第一个签名证书的摘要，Base64编码
    public static String getSigningHash(Context context, String algorithm) {
        // From API 28, signingInfo's current signers are used; earlier versions use the signatures
        // field. The package read is PACKAGE_NAME, not the context's own package. Base64.DEFAULT
        // adds a trailing newline, so a SHA-1 digest yields 28 characters plus "\n". Any failure,
        // or an empty signer list, returns "unknown".
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Signature[] signers = context.getPackageManager().getPackageInfo(PACKAGE_NAME, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                        .getApkContentsSigners();
                if (signers.length > 0) {
                    Signature signature = signers[0];
                    MessageDigest digest = MessageDigest.getInstance(algorithm);
                    digest.update(signature.toByteArray());
                    return new String(Base64.encode(digest.digest(), Base64.DEFAULT));
                }
            } else {
                Signature[] signatures = context.getPackageManager().getPackageInfo(PACKAGE_NAME, PackageManager.GET_SIGNATURES).signatures;
                if (signatures.length > 0) {
                    Signature signature = signatures[0];
                    MessageDigest digest = MessageDigest.getInstance(algorithm);
                    digest.update(signature.toByteArray());
                    return new String(Base64.encode(digest.digest(), Base64.DEFAULT));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logError("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            LogUtil.logError("no such an algorithm", e.toString());
        } catch (Exception e) {
            LogUtil.logError("exception", e.toString());
            e.printStackTrace();
        }
        return "unknown";
    }

    /**
     * Returns true for any play link, even when gt is missing or cannot be resolved; other URLs
     * return false. Both "cantaloupe" and "1" open game "1". For example, "…/play?gt=flapcat&d=l"
     * resolves to the built-in "flapcat", while an unknown "xyz" without d is registered with mode
     * "h" and opened as "xyz".
     */
    public static boolean openPlayLink(Activity activity, String url) {
        if (GameInfo.isPlayUrl(url)) {
            Uri uri = Uri.parse(url);
            String gt = uri.getQueryParameter("gt");
            if (!TextUtils.isEmpty(gt)) {
                if (!TextUtils.equals(gt, "cantaloupe") && !TextUtils.equals(gt, "1")) {
                    String displayMode = uri.getQueryParameter("d");
                    registerCustomGame(gt, TextUtils.isEmpty(displayMode) ? "h" : displayMode, -16777216);
                    String gameKey = findGameKeyByUrl(gt);
                    if (!TextUtils.isEmpty(gameKey)) {
                        MiniGameActivity.startGame(activity, gameKey);
                    }
                } else {
                    MiniGameActivity.startGame(activity, "1");
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Built-in ids are never overridden. A repeated custom key replaces its earlier entry, so the
     * latest display mode wins.
     */
    public static void registerCustomGame(String key, String displayMode, int color) {
        ensureGameMapLoaded();
        if (gameMap.containsKey(key)) return;
        final GameInfo customInfo = new GameInfo(key, displayMode, color);
        customGames.put(key, customInfo);
    }

    /**
     * Unknown types, custom games included, count as available; only a built-in entry with
     * available false reports false.
     */
    public static boolean isGameAvailable(@NonNull String type) {
        ensureGameMapLoaded();

        GameLauncher.GameInfo item = gameMap.get(type);

        return (item == null || item.available);
    }

    private static void postScoreRecord(WebView view, Integer data) {
        sendScoreScript(view, data);
    }

    /**
     * Called on the upload worker with the user's best score, and hands it to the WebView's
     * thread, where the page script is evaluated.
     */
    private static void postScoreRecordCallback(WebView view, int type, Object data) {
        final Integer typedData = (Integer)data;
        view.post(() -> postScoreRecord(view, typedData));
    }

    /**
     * 执行之后，清空之前的记分
     * @param webView
     */
    private void submitPendingScore(WebView webView) {
        // Runs 2 seconds after a "d," command unless down() cancelled it first. It uploads without
        // an image and writes the returned best back into the page.
        requestScoreUpload(activity, pendingScore,null, (type, data)-> postScoreRecordCallback(webView, type, data));
        pendingScore = -1;
    }

    public static String getPlayLink(String type) {
        // Unknown types fall back to the play link for game "1".
        final GameInfo info = findGameInfo(type);
        if (info == null) {
            return DEFAULT_GAME_CHAT_URL;
        }

        return info.getPlayLink();
    }

    private static void injectDownloadScript(WebView webView, String url) {
        // JSONObject.quote makes the URL a valid JavaScript string literal. On HTTP 200 the page
        // reads the response blob as a data URL and passes it to java.down, which exists only when
        // setupWebView installed the bridge.
        String jsScript = "javascript:" +
                "        var request = new XMLHttpRequest();" +
                "        request.open('get', " + JSONObject.quote(url) + ", true);" +
                "        request.responseType = 'blob';" +
                "        request.onload = function () {" +
                "            if (this.status == 200) {" +
                "                var reader = new FileReader();" +
                "                reader.readAsDataURL(this.response);" +
                "                reader.onload = function(e) {" +
                "                var base64data = e.target.result;" +
                "                window.java.down(base64data);" +
                "                }" +
                "             }" +
                "        };" +
                "        request.send();";
        webView.evaluateJavascript(jsScript, (val) -> logJsDownload(val));
    }

    // 网页通过alert传来的指令，以前缀区分
    private void handleJsCommand(WebView webView, String word) {

        if (TextUtils.isEmpty((word))) {
            return;
        }

        // Commands start with a prefix: "a," is ignored, "r," opens rankings, "d,N" reports a
        // score, "t," and "c," request an ad, "v," handles premium, "s,f," and "s,t," open share
        // prompts, "s," opens the share dialog, "i,URL" fetches a screenshot, and "item,1" to
        // "item,3" request a rewarded ad. "s,f," and "s,t," must be tested before "s,".
        if (word.startsWith("a,")) {
            return;
        } else if (word.startsWith("r,")) {
            showRankDialog(activity);
        } else if (word.startsWith("d,")) {
            // For example, "d,250" with bestScore 120 sets pendingScore to 250 and submits it
            // after 2 seconds. If a screenshot reaches down() first, the score goes out with it
            // instead. Non-numeric text is ignored.
            String score = word.substring(2);

            try{
                int theScore = Integer.parseInt(score);
                if (theScore > bestScore) {
                    pendingScore = theScore;
                    handler.postDelayed(()->submitPendingScore(webView), 2000);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        } else if (word.startsWith("t,")) {
            showAppOpenAdIfReady();
        } else if (word.startsWith("c,")) {
            showAppOpenAdIfReady();
        } else if (word.startsWith("v,")) {
            // First-launch users are sent back by closing the screen. Non-VIP users see the
            // premium prompt, with an extra toast only for the exact command "v,1". VIP users get
            // the game reloaded, so buildGameUrl now adds v=1, except for game "1".
            if (handleLoginRequired()) return;
            if (!ChatDataHelper.isVip(activity)) {
                if (TextUtils.equals(word, "v,1")) {
                    Util.showShortToastRes(activity, R.string.vip_only);
                }
                showPremiumPrompt();
            } else {
                webView.loadUrl(findGameInfo(gameType).buildGameUrl(activity, false));
            }
        } else if (word.startsWith("s,f,")) {
            final String link =  getPlayLink(gameType);
            final String currentId = OptionStore.getCurrentId(activity);
            // Both share prompts use the game's play link and the stored user id, or "" when none.
            Util.launchPrompt(activity, activity.getString(R.string.prompt_facebook), link, currentId!=null?currentId:"", 3);
        } else if (word.startsWith("s,t,")) {
            final String link =  getPlayLink(gameType);
            final String currentId = OptionStore.getCurrentId(activity);
            Util.launchPrompt(activity, activity.getString(R.string.prompt_twitter) , link, currentId!=null?currentId:"", 3);
        } else if (word.startsWith("s,")) {
            showShareDialog();
        } else if (word.startsWith("i,")) {
            injectDownloadScript(webView, word.substring(2));
        } else if (word.startsWith("item,")) {
            // Records the item and its WebView, then asks for an ad, whose dismissal sets
            // window.watchedAD. Other "item," values are ignored. For VIP users
            // showAppOpenAdIfReady returns early, so no ad is shown and the page is not marked.
            if (TextUtils.equals("item,1", word)) {
                gameWebView = webView;
                selectedItem = "1";
                showAppOpenAdIfReady();
            } else if (TextUtils.equals("item,2", word)) {
                gameWebView = webView;
                selectedItem = "2";
                showAppOpenAdIfReady();
            } else if (TextUtils.equals("item,3", word)) {
                gameWebView = webView;
                selectedItem = "3";
                showAppOpenAdIfReady();
            }
        }
    }

    private boolean handleLoginRequired() {
        // Returns true after closing the screen when OptionStore reports a first launch.
        if (OptionStore.isFirstLaunch(activity)) {
            NavTransitions.finishWithTransition(activity);
            return true;
        }
        return false;
    }

    public static void addBuiltinGames(List gameList) {

        // Arguments are positional in the full GameInfo constructor order. Entry "1" is the only
        // one whose gameKey ("cantaloupe") differs from its id. The last entries use the short
        // constructor, which derives the icon name and index path from the id.
        Collections.addAll(gameList,

                 new GameInfo("1", "icon_game_cantaloupe.png", true, "cantaloupe", false, R.string.cantaloupe, -30657, -347772,
                         -1, false, true, true, false, false, "YOUR_PANGLE_SLOT_ID_1", true, "game_cantaloupe_andriod/index.html"),

                 new GameInfo("flapcat", "icon_game_flap_cat.png", true, "flapcat", false, R.string.game_flap_cat, -11698819, -5250077,
                         -1, false, true, true, true, false, "YOUR_PANGLE_SLOT_ID_2", true, "game_flapcat_steampunk/game/index.html"),

                 new GameInfo("copcat", "icon_game_cop_cat.png", true, "copcat", false, R.string.game_cop_cat, -6053790, -1645654,
                         -1, false, true, true, false, false, "YOUR_PANGLE_SLOT_ID_1", true, "game_flapcat_copters/game/index.html"),

                 new GameInfo("carvan", "icon_game_roche_limit.png", true, "carvan", false, R.string.game_roche_limit, -8631660, -2314510,
                         -1, false, true, true, false, true, "YOUR_PANGLE_SLOT_ID_1", true, "game_planet_caravan/HTML5/index.html"),

                 new GameInfo("jump", "icon_game_jump.png", true, "jump", false, R.string.game_jump, -14342083, -5855531, -1,
                         false, true, true, false, false, "YOUR_PANGLE_SLOT_ID_1", true, "game_sine_platform/HTML5/index.html"),

                 new GameInfo("road", "icon_game_fury_road.png", true, "road", false, R.string.game_fury_road, -11168882, -9585226,
                         -1, false, true, true, false, false, "YOUR_PANGLE_SLOT_ID_1", true, "game_fury_road/HTML5/index.html"),

                 new GameInfo("tile", "icon_game_tile_master.png", false, "tile", false, R.string.game_tile_master, -1338027, -1656204, -1,
                         false, true, true, false, false, "YOUR_PANGLE_SLOT_ID_1", true, "game_master_match/HTML5/index.html"),

                 new GameInfo("findme", "icon_game_findme.png", true, "findme", false, R.string.game_find_me, -1118492, -1118492, -16777216,
                         false, true, true, false, false, "YOUR_PANGLE_SLOT_ID_1", true, "game_findme/game/index.html"),

                 new GameInfo("basketball", "icon_game_basketball.png", false, "basketball", false, R.string.game_basketball, -1731261, -1656204, -1,
                         false, true, true, true, true, "YOUR_PANGLE_SLOT_ID_2", true, "game_basketball/index.html"),

                 new GameInfo("zombies", "icon_game_zombie3.jpg", false, "zombies", false, R.string.game_zombies, -7783536, -9955569, -1,
                         true, false, false, false, false, "YOUR_PANGLE_SLOT_ID_1", true, "game_pixel_zombies/game/index.html"),

                 new GameInfo("panda", "icon_game_panda.png", false, "panda", false, R.string.game_panda, -7613441, -7094476, -1,
                         true, false, false, true, false, "YOUR_PANGLE_SLOT_ID_2", true, "game_panda/game/index.html"),

                 new GameInfo("santa", "icon_game_santa.png", false, "santa", false, R.string.game_santa, -14275772, -10851960, -1,
                         true, false, false, true, false, "YOUR_PANGLE_SLOT_ID_2", true, "game_santa_rush/game/index.html"),

                 new GameInfo("penguin", "icon_game_penguin.png", false, "penguin", false, R.string.game_penguin, -10927178, -1615186, -1,
                         true, false, false, true, false, "YOUR_PANGLE_SLOT_ID_2", true, "game_penguin_love/game/index.html"),

                 new GameInfo("balloons", "icon_game_ballons.png", false, "balloons", false, R.string.game_balloons, -786301, -5635884, -1,
                         true, false, false, false, false, "YOUR_PANGLE_SLOT_ID_1", true, "game_balloons/game/index.html"),

                 new GameInfo("lightcolor", "icon_game_lightcolor.png", false, "lightcolor", false, R.string.game_lightcolor, -806584, -5275855, -1,
                         true, false, false, false, false, "YOUR_PANGLE_SLOT_ID_1", true, "game_lightcolor/game/index.html"),

                 new GameInfo("emojisqueeze", "icon_game_emojisqueeze.png", false, "emojisqueeze", false, R.string.game_emojisqueeze, -12369085, -401799, -1,
                         true, false, false, false, false, "YOUR_PANGLE_SLOT_ID_1", true, "game_emojisqueeze/game/index.html"),

                 new GameInfo("spacekitten", "icon_game_spacekitten.jpg", false, "spacekitten", false, R.string.game_spacekitten, -10330736, -6144372, -1,
                         true, false, false, true, false, "YOUR_PANGLE_SLOT_ID_2", true, "game_spacekitten/game/index.html"),

                 new GameInfo("valentineshooter", "icon_game_valentineshooter.jpg", false, "valentineshooter", false, R.string.game_valentineshooter, -25655, -56541, -1,
                         true, false, false, false, false, "YOUR_PANGLE_SLOT_ID_1", true, "game_valentineshooter/game/index.html"),

                 new GameInfo("brainin", "", false, "brainin", false, R.string.game_brainin, -12425294, -2090203, -1,
                         false, true, false, false, false, "YOUR_PANGLE_SLOT_ID_1", true, "testgame/game_brainin/game/index.html"),

                 new GameInfo("hopball", "icon_game_hopball.jpg", true, "hopball", false, R.string.game_hopball, -7131257, -1855524, -1,
                         false, true, true, false, true, "YOUR_PANGLE_SLOT_ID_1", true, "game_hopball/game/index.html"),

                 new GameInfo("feedcat", "icon_game_feedcat.jpg", true, "feedcat", false, R.string.game_feedcat, -11455294, -864197, -1,
                         true, true, false, false, false, "YOUR_PANGLE_SLOT_ID_1", true, "game_feedcat/game/index.html"),

                 new GameInfo("fillglass", "icon_game_fillglass.jpg", false, "fillglass", false, R.string.game_fillglass, -66055, -8717313, -16777216,
                         true, true, false, false, false, "YOUR_PANGLE_SLOT_ID_1", true, "game_fillglass/game/index.html"),

                 new GameInfo("planeshooter", "icon_game_planeshooter.jpg", true, "planeshooter", false, R.string.game_planeshooter, -4529666, -16206873, -1,
                         true, true, false, false, false, "YOUR_PANGLE_SLOT_ID_1", true, "game_planeshooter/game/index.html"),

                 new GameInfo("popcorneater", true, false, R.string.game_popcorneater, -2620372, -16756318, -1,
                         true, true, false, false, false, "YOUR_PANGLE_SLOT_ID_1", true),

                 new GameInfo("twofriends", true, false, R.string.game_twofriends, -12300463, -14806, -1,
                         true, true, false, false, false, "YOUR_PANGLE_SLOT_ID_1", true),

                 new GameInfo("sidedefence", true, false, R.string.game_sidedefence, -16711423, -255, -1,
                         false, true, false, false, false, "YOUR_PANGLE_SLOT_ID_1", true),

                 new GameInfo("destroyer", true, false, R.string.game_destroyer, -2952200, -9386838, -16777216,
                         true, true, false, false, false, "YOUR_PANGLE_SLOT_ID_1", true),

                 new GameInfo("movepin", true, false, R.string.game_movepin, -4857374, -8582, -1,
                         true, true, false, false, false, "YOUR_PANGLE_SLOT_ID_1", true),

                 new GameInfo("breakglass", true, false, R.string.game_breakglass, -4120287, -6098191, -1,
                         true, true, false, false, false, "YOUR_PANGLE_SLOT_ID_1", true),

                 new GameInfo("pipeway", true, false, R.string.game_pipeway, -16690525, -15028456, -1,
                         true, true, false, false, false, "YOUR_PANGLE_SLOT_ID_1", true),

                 new GameInfo("basketball2", false, false, R.string.game_basketball2, -16751991, -23552, -1,
                         true, true, false, false, false, "YOUR_PANGLE_SLOT_ID_1", true),

                 new GameInfo("redgolf", false, false, R.string.game_golf, -11533934, -2346156, -1,
                         false, false, false, false, false, "YOUR_PANGLE_SLOT_ID_1", true),

                 new GameInfo("happysnake", false, false, R.string.game_happysnake, -16758917, -2553600, -1,
                         true, false, false, false, false, "YOUR_PANGLE_SLOT_ID_1", true),

                 new GameInfo("space", false, false, R.string.game_space, -14981223, -15294, -1,
                         false, false, false, false, false, "YOUR_PANGLE_SLOT_ID_1", false),

                 new GameInfo("fourcolors", true, false, R.string.game_fourcolors, -4901857, -2536381, -1,
                         false, false, false, true, false, "YOUR_PANGLE_SLOT_ID_2", false),

                 new GameInfo("rabbit", true, false, R.string.game_rabbit, -9012735, -1493758, -1,
                         false, false, false, false, false, "YOUR_PANGLE_SLOT_ID_1", false)
        );

    }

    public static boolean isScoreEnabled(String id) {
        // Unknown ids give false.
        final GameInfo info = findGameInfo(id);
        return info!=null && info.scoreEnabled;
    }

    private static void ensureGameMapLoaded() {
        // Builds the map once on first use; each game is stored under its id.
        if (gameMap == null) {
            ArrayList<GameLauncher.GameInfo> gameList = new ArrayList<>(30);
            addBuiltinGames(gameList);

            gameMap = new HashMap<>(gameList.size() + 1);

            for (GameLauncher.GameInfo game : gameList) {
                gameMap.put(game.id, game);
            }
        }
    }

    @NonNull
    public static ArrayList getDefaultGameList() {

        // A new list of ids, not GameInfo objects, in display order on each call, so callers can
        // change it. It includes games whose available flag is false.
        ArrayList<String> gameList = new ArrayList<>();
        gameList.add("rabbit");
        gameList.add("planeshooter");
        gameList.add("balloons");
        gameList.add("popcorneater");
        gameList.add("penguin");
        gameList.add("feedcat");
        gameList.add("fillglass");
        gameList.add("destroyer");
        gameList.add("movepin");
        gameList.add("basketball2");
        gameList.add("emojisqueeze");
        gameList.add("happysnake");
        gameList.add("spacekitten");
        gameList.add("breakglass");
        gameList.add("fourcolors");
        gameList.add("zombies");
        gameList.add("panda");
        gameList.add("twofriends");
        gameList.add("santa");
        gameList.add("pipeway");
        gameList.add("brainin");
        gameList.add("sidedefence");
        gameList.add("valentineshooter");
        gameList.add("redgolf");
        gameList.add("lightcolor");
        gameList.add("space");

        Collections.addAll(gameList, "carvan", "copcat", "flapcat", "1", "jump", "road", "tile", "findme", "basketball");
        gameList.add("hopball");
        return gameList;
    }

}
