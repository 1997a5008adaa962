/*
 * Runs the selfie flow under Robolectric. A tap on the profile's selfie starts the shooting screen
 * for a result. That result is handed back to the profile by hand, which makes the profile start
 * the preview screen, whose OK uploads the shots and finishes. The other two tests cover camera
 * switching when one camera cannot be opened, and a shooting screen whose first camera open fails
 * but recovers before its retry. Each test logs in its own number and grants CAMERA before the
 * profile is built.
 */
package live.hala.profile;

import static live.hala.Users.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.profile.MyProfileActivity;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import live.hala.HalaSetSelfieActivity;
import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

@RunWith(StandInRunner.class)
public class SelfiePreviewActivityTest {

    /**
     * The whole round trip: five frames shot, previewed, uploaded, and the first thumbnail shown
     * back on the profile.
     */
    @Test
    public void selfieTakenIsPreviewedUploadedAndShown() throws Exception {
        Users.logIn("12025550141");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final MyProfileActivity me = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        me.findViewById(R.id.iv_selfie).performClick();
        // The captured intent is used twice: to build the shooting screen and later to match the
        // result delivered to the profile.
        final ShadowActivity.IntentForResult camera = shadowOf(me).getNextStartedActivityForResult();
        assertEquals(HalaSetSelfieActivity.class.getName(), camera.intent.getComponent().getClassName());
        final HalaSetSelfieActivity shooting = Robolectric.buildActivity(HalaSetSelfieActivity.class, camera.intent).setup().get();

        // a finger on the middle of the preview: 3, 2, 1, and five shots of the camera's frames
        final View glsv = shooting.findViewById(R.id.glsv);
        // Centre of the preview in window coordinates, e.g. a 480x640 view at (0, 100) gives x =
        // 240 and y = 420.
        final int[] at = new int[2];
        glsv.getLocationInWindow(at);
        final float x = at[0] + glsv.getWidth() / 2f, y = at[1] + glsv.getHeight() / 2f;
        // Dispatched through the root view so the normal hit testing routes the touch to glsv, as
        // a real finger would.
        glsv.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        glsv.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // At most 150 rounds, about 15 s. Each round advances the main looper's clock by 100 ms so
        // the countdown's delayed posts run, and sleeps 100 ms of real time for work on other
        // threads. The loop stops as soon as the screen finishes.
        for (int tenths = 0; tenths < 150 && !shooting.isFinishing(); tenths++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(shooting.isFinishing());
        // Delivers the shooting screen's own result code and intent to the profile, which reacts
        // by starting the preview for a result.
        shadowOf(me).receiveResult(camera.intent, shadowOf(shooting).getResultCode(), shadowOf(shooting).getResultIntent());
        final ShadowActivity.IntentForResult open = shadowOf(me).getNextStartedActivityForResult();
        final SelfiePreviewActivity preview = Robolectric.buildActivity(SelfiePreviewActivity.class, open.intent).setup().get();
        preview.findViewById(R.id.bt_ok).performClick();
        waitFor(preview::isFinishing);
        assertTrue(preview.isFinishing());
        // Five comma-separated entries must reach the server, one per shot.
        assertEquals(5, TextUtils.split(ServerStub.lastSenderId, ",").length);

        // Only the result code is passed back; the profile then fetches the selfie itself.
        shadowOf(me).receiveResult(open.intent, shadowOf(preview).getResultCode(), null);
        final ImageView selfie = me.findViewById(R.id.iv_selfie);
        // width() gives -1 until the drawable is a bitmap, so the wait holds through any
        // placeholder.
        waitFor(() -> width(selfie.getDrawable()) == 160);
        assertEquals(160, width(selfie.getDrawable())); // the first thumbnail, fetched back
    }

    /** Switch camera turns to the back camera; when the other camera fails to open, the screen stays for the next tap. */
    @Test
    public void switchCameraTurnsToTheOtherCameraAndOutlivesOneThatFails() {
        Users.logIn("12025550143");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final MyProfileActivity me = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        me.findViewById(R.id.iv_selfie).performClick();
        final HalaSetSelfieActivity shooting = Robolectric.buildActivity(HalaSetSelfieActivity.class,
                shadowOf(me).getNextStartedActivityForResult().intent).setup().get();
        // The front camera is the one opened when the screen starts.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());

        shooting.findViewById(R.id.btn_choose_camera).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        // With no camera infos registered, the next open finds no camera at all.
        ShadowCamera.clearCameraInfo(); // the front camera is busy now
        shooting.findViewById(R.id.btn_choose_camera).performClick();
        // The failed open must leave the screen alive for another tap.
        assertFalse(shooting.isFinishing());
    }

    /**
     * Cameras missing at onResume and back before the retry: the preview must still start and a
     * single shot must write its thumbnail file.
     */
    @Test
    public void previewStartsWhenTheCamerasComeBackBeforeTheRetry() throws Exception {
        Users.logIn("12025550142");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final MyProfileActivity me = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        me.findViewById(R.id.iv_selfie).performClick();
        // Cleared before the shooting screen is built, so the open in onResume fails.
        ShadowCamera.clearCameraInfo(); // busy when the screen opens: the open in onResume fails
        final HalaSetSelfieActivity shooting = Robolectric.buildActivity(HalaSetSelfieActivity.class,
                shadowOf(me).getNextStartedActivityForResult().intent).setup().get();
        // Camera.CameraInfo uses 0 for back and 1 for front, so each camera id is registered with
        // its own facing.
        for (int facing = 0; facing < 2; facing++) { // free again for the retry, 500 ms on
            final Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // before it, the GL thread's SurfaceTexture asks to start the preview while there is no camera
        final CountDownLatch gl = new CountDownLatch(1);
        ((GLSurfaceView) shooting.findViewById(R.id.glsv)).queueEvent(gl::countDown);
        // The latch counts down on the GL thread after every event queued before it, so the
        // surface's start request has run by now. Idling the main looper then runs whatever that
        // request posted back to it.
        gl.await();
        ShadowLooper.idleMainLooper();

        // one shot: a tap on the preview, 3, 2, 1, and a frame of the camera is saved
        shooting.findViewById(R.id.switch_left).performClick();
        shooting.findViewById(R.id.glsv).performClick();
        for (int tenths = 0; tenths < 150 && !shooting.isFinishing(); tenths++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(shooting.isFinishing());
        // The first entry of the result's string-array extra is the thumbnail path. The assertion
        // message prints it so a missing file shows which path was checked.
        final String thumb = shadowOf(shooting).getResultIntent().getStringArrayExtra("live.aha.dt2")[0];
        assertTrue("thumbnail of a preview frame: '" + thumb + "'", new File(thumb).isFile());
    }

    /**
     * Width of a bitmap drawable, or -1 for null or any other kind of drawable.
     */
    private static int width(Drawable d) {
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }
}
