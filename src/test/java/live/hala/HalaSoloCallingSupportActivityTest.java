/*
 * Follows a new account from sign-up to the support video call. The home screen starts sign-up for
 * a result; the test logs an account in and returns RESULT_OK with both boolean extras set, after
 * which the home screen must start HalaSoloCallingSupportActivity. With camera permission granted,
 * the test waits until that screen's VideoView starts playing the downloaded file, then checks
 * that the exit button finishes the screen.
 */
package live.hala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(StandInRunner.class)
public class HalaSoloCallingSupportActivityTest {

    /** A new account comes back from sign-up: the support video call opens and plays the downloaded video. */
    @Test
    public void newAccountGetsTheSupportVideoCall() throws Exception {
        final ActivityController<HalaActivity> home = Robolectric.buildActivity(HalaActivity.class).setup();
        // The sign-up intent is kept so that receiveResult can answer that exact request.
        final Intent signUp = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        // Signed up: the account is kept and logged in; sign-up returns dt2 for a new account.
        Users.logIn("12025550141");
        shadowOf(home.get()).receiveResult(signUp, Activity.RESULT_OK,
                new Intent().putExtra("live.aha.dt", true).putExtra("live.aha.dt2", true));
        final Intent support = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(HalaSoloCallingSupportActivity.class.getName(), support.getComponent().getClassName());

        // The permission is granted before the call screen is built, because setup runs its
        // creation and resume at once.
        shadowOf((android.app.Application) androidx.test.core.app.ApplicationProvider.getApplicationContext()).grantPermissions(android.Manifest.permission.CAMERA);
        final HalaSoloCallingSupportActivity call = Robolectric.buildActivity(HalaSoloCallingSupportActivity.class, support).setup().get();
        final ShadowVideoView video = shadowOf((VideoView) call.findViewById(R.id.video_view));
        Users.waitFor(() -> video.getCurrentVideoState() == ShadowVideoView.START);
        // A non-empty file shows the video was downloaded before playback starts, and the URI
        // check that follows ties the player to that same file.
        assertTrue(HalaSoloCallingSupportActivity.getVideoFile(call).length() > 0);
        assertEquals(android.net.Uri.fromFile(HalaSoloCallingSupportActivity.getVideoFile(call)).toString(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        call.findViewById(R.id.bt_exit).performClick();
        assertTrue(call.isFinishing());
    }
}
