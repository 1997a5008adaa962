package live.hala.profile;

import static live.hala.Users.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.profile.MyProfileActivity;

import java.io.File;

import live.hala.HalaSetSelfieActivity;
import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

@RunWith(StandInRunner.class)
public class SelfiePreviewActivityTest {

    private static String picture(Activity a, String name, int side) {
        return Users.picture(new File(a.getCacheDir(), name), side, side).getPath();
    }

    @Test
    public void selfieTakenIsPreviewedUploadedAndShown() throws Exception {
        Users.logIn("12025550141");
        final MyProfileActivity me = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        me.findViewById(R.id.iv_selfie).performClick();
        final ShadowActivity.IntentForResult camera = shadowOf(me).getNextStartedActivityForResult();
        assertEquals(HalaSetSelfieActivity.class.getName(), camera.intent.getComponent().getClassName());
        Robolectric.buildActivity(HalaSetSelfieActivity.class, camera.intent).setup(); // no frames here

        // what the camera screen returns: the picture and its thumbnails
        final String shot = picture(me, "1001", 480);
        final String[] thumbs = {picture(me, "1001_s", 160), picture(me, "1002_s", 160)};
        shadowOf(me).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("live.aha.dt", shot).putExtra("live.aha.dt2", thumbs));
        final ShadowActivity.IntentForResult open = shadowOf(me).getNextStartedActivityForResult();
        final SelfiePreviewActivity preview = Robolectric.buildActivity(SelfiePreviewActivity.class, open.intent).setup().get();
        preview.findViewById(R.id.bt_ok).performClick();
        waitFor(preview::isFinishing);
        assertTrue(preview.isFinishing());
        assertEquals(2, TextUtils.split(ServerStub.lastSenderId, ",").length);

        shadowOf(me).receiveResult(open.intent, shadowOf(preview).getResultCode(), null);
        final ImageView selfie = me.findViewById(R.id.iv_selfie);
        waitFor(() -> width(selfie.getDrawable()) == 160);
        assertEquals(160, width(selfie.getDrawable())); // the first thumbnail, fetched back
    }

    private static int width(Drawable d) {
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }
}
