/*
 * Drives the user's own profile screen: the avatar flow from the source dialog through a picked
 * file, the crop screen and the upload to ServerStub, and the VIP row's answer to a sticky
 * StatusCode event. Activity results are handed back by hand with ShadowActivity.receiveResult,
 * and the main looper is idled after each step that posts work, so the next dialog or intent is
 * there to read.
 */
package com.velbetro.sayhi.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetro.sayhi.ServerStub;
import common.customview.CircleBitmapDrawable;
import com.velbetro.sayhi.crop.CropImageActivity;

import java.io.File;

import app.util.StatusCode;

import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Users;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(StandInRunner.class)
public class MyProfileActivityTest {

    @Test
    public void avatarPickedAndCroppedIsUploadedAndShown() throws Exception {
        final String id = Users.logIn("12025550141");
        final MyProfileActivity a = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        // The id returned by logIn is the one shown on the profile.
        assertEquals(id, ((TextView) a.findViewById(R.id.tv_my_id)).getText().toString());

        a.findViewById(R.id.iv_avatar).performClick();
        // The source dialog is shown from posted work, so the looper is drained before reading it.
        ShadowLooper.idleMainLooper();
        final AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(sources.getListView()).performItemClick(0); // gallery
        final ShadowActivity sa = shadowOf(a);
        final Intent pick = sa.getNextStartedActivityForResult().intent;
        // A 300 by 200 picture written to the cache directory comes back as the picked file's URI.
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Users.picture(new File(a.getCacheDir(), "picked.jpg"), 300, 200))));
        // Drains the handling of the pick so the crop intent is queued.
        ShadowLooper.idleMainLooper();

        final Intent crop = sa.getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        final CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The crop screen's bar is reached by position: the content view's first child, then the
        // second child of its second child is OK, so a change to that layout breaks this lookup.
        final ViewGroup bar = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) bar.getChildAt(1)).getChildAt(1).performClick(); // OK
        // The crop screen's own result code and intent are passed back unchanged.
        sa.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The upload runs asynchronously; the stub records the stored file's name it answered
        // with.
        Users.waitFor(() -> !TextUtils.isEmpty(ServerStub.lastMessageText));
        assertTrue(ServerStub.lastMessageText.endsWith(".jpg")); // the stand-in's name of the stored avatar
        final ImageView avatar = a.findViewById(R.id.iv_avatar);
        // the placeholder first, then the uploaded picture fetched back from the stand-in
        Users.waitFor(() -> avatar.getDrawable() instanceof CircleBitmapDrawable);
        assertTrue(avatar.getDrawable() instanceof CircleBitmapDrawable);
    }

    @Test
    public void vipRowShowsTheSubscriptionBillingPosts() throws Exception {
        Users.logIn("12025550141");
        final MyProfileActivity a = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        final TextView vip = a.findViewById(R.id.tv_subscribe_vip);
        assertEquals(a.getString(R.string.vip_subscribe), vip.getText().toString());
        // Sticky, so the event stays available to a subscriber that registers after it was posted.
        EventBus.getDefault().postSticky(new StatusCode(88)); // what BillingWrap posts once a purchase is acknowledged
        // Delivery happens on the main thread, so the looper is drained before the row is read.
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.vip_subscribed), vip.getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tv_hint_vip).getVisibility());
        // No sticky event remains once the activity has handled it, so it is not delivered again.
        assertNull(EventBus.getDefault().getStickyEvent(StatusCode.class));
    }
}
