/*
 * Shows full-screen interstitial ads, throttled and skipped for VIP users. It tries the PAG
 * (toutiao) network first when enabled and falls back to a LevelPlay interstitial. The LevelPlay
 * ad object lives in static state and is refilled after every show, so a later fallback can often
 * show it at once; when none is ready, a pending flag makes the load callback show it. LevelPlay
 * readiness is signalled through a static LiveData that init sets, and fallback requests made
 * earlier wait on it. Every dismissal, from either network, stamps a time that blocks new shows
 * for ten seconds.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import app.chat.ServerUrls;

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;
import com.ironsource.mediationsdk.IronSource;
import com.velbetro.sayhi.ChatDataHelper;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

import java.util.Arrays;
import java.util.List;

import app.util.LogUtil;

public class InterstitialAdManager {
    private final AppCompatActivity activity;
    /**
     * Null until LevelPlay init succeeds and posts "1"; showFallbackAd only checks whether it is
     * null.
     */
    private static final MutableLiveData<String> store;
    /**
     * Read once when the class loads; set to false for the rest of the process if loading a PAG ad
     * throws.
     */
    static boolean toutiaoEnabled = ServerUrls.isSupported();
    /**
     * The current LevelPlay ad, loading or loaded; it is cleared right after being shown so the
     * same object is not shown twice.
     */
    private static LevelPlayInterstitialAd levelPlayAd = null;
    /**
     * True while a show request waits on a load; onAdLoaded then shows the ad and clears the flag,
     * while false means a loaded ad is just kept for the next request.
     */
    private static boolean adShown = false;
    /**
     * Starts at 0, so the first request always passes the cooldown.
     */
    private static long lastShownTime = 0L; // Last time an interstitial ad was closed

    static {
        store = new MutableLiveData<>();
    }

    public InterstitialAdManager(AppCompatActivity activity) {
        this.activity = activity;
    }

    private static boolean isCooldownElapsed() {
        long now = System.currentTimeMillis();
        // Example: a dismissal at t=100000 ms blocks requests until after t=110000; a call at
        // exactly 110000 still fails because the test is strict.
        return (now - lastShownTime) > 10_000; // 10 seconds
    }

    /**
     * Must run before showFallbackAd can show anything: until onInitSuccess posts to the store,
     * fallback requests only queue an observer.
     */
    public static void init(Context ctx) {
        // Initialize the LevelPlay SDK
        List<LevelPlay.AdFormat> adFormats = Arrays.asList(LevelPlay.AdFormat.INTERSTITIAL);

        LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder("YOUR_LEVELPLAY_APP_KEY")
                .withLegacyAdFormats(adFormats)
                .build();

        LevelPlay.init(ctx, initRequest,  new LevelPlayInitListener() {
            // postValue can be called from any thread and delivers the value to observers on the
            // main thread.
            @Override
            public void onInitSuccess(LevelPlayConfiguration levelPlayConfiguration) {
                // SDK init successful, mark the store as ready
                InterstitialAdManager.getStore().postValue("1");
            }
            @Override
            public void onInitFailed(LevelPlayInitError levelPlayInitError) {
                // SDK init failed
            }
        });
    }

    /**
     * Keeps IronSource informed of the activity's foreground state; all other lifecycle events are
     * ignored.
     */
    private static void onLifecycleEvent(AppCompatActivity activity, LifecycleOwner source, Lifecycle.Event event) {
        // Forward resume and pause events to IronSource
        if (event.equals(Lifecycle.Event.ON_RESUME)) {
            IronSource.onResume(activity);
        } else if (event.equals(Lifecycle.Event.ON_PAUSE)) {
            IronSource.onPause(activity);
        }
    }

    /**
     * Creates a fresh ad object each time, because a shown ad is discarded; on load, the listener
     * either shows it at once for a pending request or leaves it stored for the next call.
     */
    private static void loadLevelPlayAd(Activity activity) {
        LevelPlayInterstitialAd interstitialAd = new LevelPlayInterstitialAd("YOUR_LEVELPLAY_AD_UNIT_ID");
        interstitialAd.setListener(new LevelPlayInterstitialAdListener() {
            @Override
            public void onAdLoaded(LevelPlayAdInfo levelPlayAdInfo) {
                if (activity == null) return;
                if (isAdShown()) {
                    setAdShown(false);
                    // Same show, clear, reload order as in showFallbackAd, so another ad starts
                    // loading for the next request.
                    interstitialAd.showAd(activity);
                    setLevelPlayAd(null);
                    reloadAd(activity);
                }
            }

            @Override
            public void onAdLoadFailed(LevelPlayAdError levelPlayAdError) {
                // Ad failed to load
                LogUtil.logInfo("TEST", "load failed:" + levelPlayAdError);
            }
            @Override
            public void onAdDisplayed(LevelPlayAdInfo levelPlayAdInfo) {}
            @Override
            public void onAdDisplayFailed(LevelPlayAdError levelPlayAdError, LevelPlayAdInfo levelPlayAdInfo) {}
            @Override
            public void onAdInfoChanged(LevelPlayAdInfo levelPlayAdInfo) {}
            @Override
            public void onAdClicked(LevelPlayAdInfo levelPlayAdInfo) {}
            @Override
            public void onAdClosed(LevelPlayAdInfo levelPlayAdInfo) {
                // The cooldown is measured from when the user closes the ad, not from when it
                // appeared.
                onInterstitialDismissed();
            }
        });
        interstitialAd.loadAd();
        // Stored right after loadAd, so showFallbackAd can ask isAdReady on it while it is still
        // loading.
        levelPlayAd = interstitialAd;
    }

    /**
     * Each call registers one more observer; call it once per activity so IronSource receives each
     * resume and pause once.
     */
    public static void observeLifecycle(AppCompatActivity activity) {
        activity.getLifecycle().addObserver(
                (LifecycleEventObserver) (source, event) -> onLifecycleEvent(activity, source, event));
    }

    /**
     * The checks run in order: cooldown, then VIP status, then which network to try; a failed
     * check returns without loading anything.
     */
    public void showInterstitial() {
        if (!isCooldownElapsed()) return;
        if (ChatDataHelper.isVip(activity)) return;
        if (toutiaoEnabled) {
            try {
                LogUtil.logInfo("TEST", "will show toutiao..");
                // Loads a new PAG ad on every request and shows it as soon as it arrives; nothing
                // is cached between calls.
                PAGInterstitialAd.loadAd("YOUR_PANGLE_PLACEMENT_ID",
                        new PAGInterstitialRequest(), new PAGInterstitialAdLoadListener() {
                            @Override
                            public void onAdLoaded(PAGInterstitialAd pagInterstitialAd) {
                                pagInterstitialAd.setAdInteractionCallback(
                                        new PAGInterstitialAdInteractionCallback() {
                                            @Override
                                            public void onAdDismissed() {
                                                super.onAdDismissed();
                                                onInterstitialDismissed();
                                            }
                                        }
                                );
                                pagInterstitialAd.show(activity);
                            }

                            @Override
                            public void onError(int code, String s) {
                                LogUtil.logInfo("TEST", "xrror will show admob..:" + code + " smg:" + s);
                                // A PAG load error hands the same request to LevelPlay.
                                showFallbackAd();
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                // The flag is static, so this turns PAG off for all later requests, not only this
                // one.
                toutiaoEnabled = false;
                showFallbackAd();
            }
        }else {
            showFallbackAd();
        }
    }

    public void showFallbackAd() {
        // Before LevelPlay init succeeds the store is null, so the call is deferred with an
        // observer bound to this activity; LiveData runs it only while the activity is started and
        // drops it if the activity is destroyed first.
        if (store.getValue() == null) {
            // Wait until the SDK is initialized, then try again
            store.observe(activity, new Observer<String>() {
                @Override
                public void onChanged(String s) {
                    onStoreReady(s);
                }
                public void onStoreReady(String value) {
                    // Removing itself first makes the retry run once per deferred call and not
                    // again on later store updates.
                    getStore().removeObserver(this);
                    showFallbackAd();
                }
            });
            return;
        }

        if (levelPlayAd != null && levelPlayAd.isAdReady()) {
            // Clearing the flag lets the preload started below be stored instead of shown.
            setAdShown(false);
            levelPlayAd.showAd(activity);
            setLevelPlayAd(null);
            loadLevelPlayAd(activity);
        } else {
            // onAdLoaded sees the flag and shows this ad as soon as it loads.
            setAdShown(true);
            loadLevelPlayAd(activity);
            return;
        }
    }

    private static void recordShowTime() {
        lastShownTime = System.currentTimeMillis();
    }

    /**
     * Called from the dismissal callbacks of both networks.
     */
    static void onInterstitialDismissed() {
        recordShowTime();
    }

    static AppCompatActivity getActivity(InterstitialAdManager manager) {
        return manager.activity;
    }
    static MutableLiveData<String> getStore() {
        return store;
    }
    static boolean isAdShown() {
        return adShown;
    }
    static void setLevelPlayAd(LevelPlayInterstitialAd ad) {
        levelPlayAd = ad;
    }
    static void setAdShown(boolean shown) {
        adShown = shown;
    }
    /**
     * Starts loading the next LevelPlay ad after one has been shown.
     */
    static void reloadAd(Activity activity) {
        loadLevelPlayAd(activity);
    }
}
