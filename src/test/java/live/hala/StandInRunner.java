package live.hala;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's runner with the backend stand-in: unless -Dhala.server names a running one, it
 * starts the stand-in once for the whole test JVM (HTTP on a free port, its websocket on the next)
 * and points the app at it through the server setting, before Robolectric boots the app. It also
 * gives the device what Robolectric lacks (Host): a Wi-Fi network, two cameras, media that plays, a
 * phone book and an activity's result as it stood at finish() (ResultAtFinish).
 */
public class StandInRunner extends RobolectricTestRunner {
    private static Backend backend;

    public StandInRunner(Class<?> test) throws Exception {
        super(test);
        start();
    }

    /**
     * The stand-in stays outside the sandbox; this also gives these tests a sandbox of their
     * own, so the app's classes (ServerUrls reads the setting once) load after the setting is made,
     * even when tests with the plain runner ran first in this JVM.
     */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(Backend.class).build();
    }

    /**
     * Each test has a data folder of its own, but androidx's FileProvider keeps the roots of the
     * first one in a static cache: it is emptied before each test.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        ReflectionHelpers.<Map<?, ?>>getStaticField(
                sandbox.bootstrappedClass(androidx.core.content.FileProvider.class), "sCache").clear();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Host.class;
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return new Class<?>[] {HostMediaPlayer.class, ResultAtFinish.class, HostCamera.Preview.class, HostCamera.Gl.class, HostCamera.Jpeg.class};
    }

    /**
     * The device, set before each test and each run of the launcher: Wi-Fi (Robolectric's default
     * network is EDGE, on which the app declines incoming calls), a 2 s duration for every media
     * data source (Robolectric's MediaPlayer knows none and refuses them), two cameras, a phone's
     * telephony (a call has an earpiece beside the speaker), an empty phone book (PhoneBook) and an
     * SMS app.
     */
    public static class Host extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                            NetworkInfo.State.CONNECTED));
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
            ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
            for (int facing = 0; facing < 2; facing++) {
                Camera.CameraInfo camera = new Camera.CameraInfo();
                camera.facing = facing;
                camera.orientation = facing == 0 ? 90 : 270;
                ShadowCamera.addCameraInfo(facing, camera);
            }
            PhoneBook.install();
            // a messaging app, which the app's SMS invitations (smsto: links) resolve to
            ComponentName sms = new ComponentName("sms", "sms.Messages");
            IntentFilter smsto = new IntentFilter(Intent.ACTION_VIEW);
            smsto.addCategory(Intent.CATEGORY_DEFAULT);
            smsto.addDataScheme("smsto");
            packages.addActivityIfNotPresent(sms);
            packages.addIntentFilterForActivity(sms, smsto);
        }

        /** The test's session ends with it, so no login of one test reaches into the next. */
        @Override
        public void afterTest(Method method) {
            Users.logOut();
            super.afterTest(method);
        }
    }

    /** Robolectric's MediaPlayer with the playback params that its native part would hold. */
    @Implements(MediaPlayer.class)
    public static class HostMediaPlayer extends ShadowMediaPlayer {
        private PlaybackParams params = new PlaybackParams().setSpeed(1f).setPitch(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }

        /**
         * A loop's restart: Robolectric schedules the next end both here and after the end it ran, so
         * a looping ringtone's ends would double with each pass; the pass left over is dropped.
         */
        @Override
        public void doStart() {
            getHandler().removeMessages(MEDIA_EVENT, getMediaInfo().events.get(getMediaInfo().duration));
            super.doStart();
        }
    }

    private static synchronized void start() throws Exception {
        if (backend != null || !System.getProperty("hala.server", "").isEmpty()) return;
        for (int tries = 0; backend == null; tries++) {
            int port;
            try (ServerSocket a = new ServerSocket(0)) {
                port = a.getLocalPort();
            }
            try (ServerSocket b = new ServerSocket(port + 1)) {
                b.setReuseAddress(true);
            } catch (Exception busy) {
                continue; // the websocket takes the next port
            }
            try {
                backend = Backend.start(port);
            } catch (Exception e) {
                if (tries > 10) throw e;
            }
        }
        System.setProperty("hala.server", "http://127.0.0.1:" + backend.port());
    }
}
