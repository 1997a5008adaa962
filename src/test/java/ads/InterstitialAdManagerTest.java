package ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;

import live.hala.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The interstitial ad: no ad request for VIP; without an ad network here the request waits and nothing breaks. */
@RunWith(StandInRunner.class)
public class InterstitialAdManagerTest {

    @Test
    public void skippedForVipAndNoCrashWithoutAds() {
        final AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ChatDataHelper.setVipExpire(a, IMWrapper.getUptime() + 86_400_000L);
        new InterstitialAdManager(a).showInterstitial();
        assertFalse(InterstitialAdManager.getStore().hasObservers());

        ChatDataHelper.setVipExpire(a, 0);
        // Pangle has no ad: the fallback waits for LevelPlay, whose init can't succeed here
        new InterstitialAdManager(a).showInterstitial();
        assertTrue(InterstitialAdManager.getStore().hasObservers());
        assertFalse(a.isFinishing());
    }
}
