/*
 * Static helpers that open the app's screens and outside intents from a given Activity. Most
 * screen launches call NavTransitions.overrideSlideTransition right after starting the activity;
 * the selfie screens, sharing and feedback do not. The request codes passed to
 * startActivityForResult (101, 102, 103, 104, 999, 1000) are what the calling activity's
 * onActivityResult receives, so they must stay in step with it.
 */
package app.match;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import app.chat.OptionStore;
import app.chat.ServerUrls;
import app.request.LoginRequest;
import app.util.NavTransitions;
import app.util.Util;

import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.profile.MyProfileActivity;

import live.hala.HalaAddBuddyActivity;
import live.hala.HalaAddRequestActivity;
import live.hala.HalaAddRequestHistoryActivity;
import live.hala.HalaSetSelfieActivity;
import live.hala.HalaSettingsNewActivity;
import live.hala.R;
import live.hala.SetStatusActivity;
import live.hala.profile.ContactsFinderActivity;
import live.hala.profile.SelfiePreviewActivity;

public abstract class Navigator {

    public static void sendFeedback(Activity a) {

        final String email = a.getString(R.string.support_email);
        final String id = OptionStore.getCurrentId(a);
        final String key = "H5JD0vXoo+Q6BjEDdSy6C8Pvpp/24znbw37Z5TEJ+vgdYKFzUcIrVzuggirFPewcli3rbXwrRxeI781weefqYw==";
        String txt = "Suggestions & Feedback: ";
        // The plain text joins the id, the current time in milliseconds, the version code and "a"
        // with underscores, and a null id becomes empty, giving "_<millis>_<versionCode>_a". Only
        // the encrypted result goes into the body, after the fixed prefix.
        txt += LoginRequest.encryptRequest(key, (id == null ? "" : id) + "_"
                + System.currentTimeMillis() + "_" + Util.getVersionCode(a)+"_a");
        Util.sendFeedbackEmail(a, a.getString(R.string.feedback), txt, email);
    }


    public static void openAddBuddy(Activity a) {
        final Intent i = new Intent(a, HalaAddBuddyActivity.class);
        a.startActivity(i);
        NavTransitions.overrideSlideTransition(a);
    }


    public static void openAddRequest(Activity a, String uId, int nextNameUpdate) {
        final Intent intent = new Intent(a, HalaAddRequestActivity.class);
        // "live.aha.dt3" carries an int here, but openSelfiePreview puts a boolean under the same
        // key, so each target activity must read the type it is sent.
        intent.putExtra("live.aha.dt", uId);
        intent.putExtra("live.aha.dt3", nextNameUpdate);
        a.startActivityForResult(intent, 102);
        NavTransitions.overrideSlideTransition(a);
    }

    public static void openAddRequestHistory(AppCompatActivity a) {
        final Intent i = new Intent(a, HalaAddRequestHistoryActivity.class);
        a.startActivity(i);
        NavTransitions.overrideSlideTransition(a);
    }

    public static void openContactsFinder(Activity a) {
        final Intent v = new Intent(a, ContactsFinderActivity.class);
        a.startActivity(v);
        NavTransitions.overrideSlideTransition(a);
    }

    public static void openMyProfile(Activity a) {
        final Intent i = new Intent(a, MyProfileActivity.class);
        a.startActivityForResult(i, 1000);
        NavTransitions.overrideSlideTransition(a);
    }

    public static void openSetSelfie(Activity a) {
        a.startActivityForResult(new Intent(a, HalaSetSelfieActivity.class), 103);
    }

    public static void openSelfiePreview(Activity a, Intent i, boolean hasEdtName) {
        final Intent preview = new Intent(a, SelfiePreviewActivity.class);
        // Both extras are copied from the incoming intent unchanged, and a missing one is passed
        // on as null.
        preview.putExtra("live.aha.dt", i.getStringExtra("live.aha.dt"));
        preview.putExtra("live.aha.dt2", i.getStringArrayExtra("live.aha.dt2"));
        preview.putExtra("live.aha.dt3", hasEdtName);
        a.startActivityForResult(preview, 104);
    }

    public static void shareApp(Activity a) {
        shareText(a, ServerUrls.getPageUrl(a));
    }

    public static void shareText(Activity a, String url) {
        final Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        // The shared text is the promotion string, a space, then the url; no chooser is wrapped
        // around the intent.
        i.putExtra(Intent.EXTRA_TEXT, a.getString(R.string.promption_text_hala) + " " + url);
        i.setType("text/plain");
        a.startActivity(i);
    }

    public static void openSetStatus(Activity a) {
        a.startActivityForResult(new Intent(a, SetStatusActivity.class), 101);
        NavTransitions.overrideSlideTransition(a);
    }

    public static void openSettings(Activity a) {
        final Intent i = new Intent(a, HalaSettingsNewActivity.class);
        a.startActivityForResult(i, 999);
        NavTransitions.overrideSlideTransition(a);
    }

    public static void openVoiceMate(Activity a, boolean subject) {
        // Returns silently when IMWrapper reports no login.
        if(!IMWrapper.isLoggedIn()) return;
        Intent i = new Intent();
        // setClassName with a Context looks the class up in this app's own package, so the launch
        // resolves only if that activity is part of it.
        i.setClassName(a, "com.renlevik.plugin.voicemate.VoiceMateActivity");
        if (subject) {
            // EXTRA_SUBJECT is added only when subject is true; otherwise the extra is absent.
            i.putExtra(Intent.EXTRA_SUBJECT, true);
        }
        a.startActivity(i);
        NavTransitions.overrideSlideTransition(a);
    }

}
