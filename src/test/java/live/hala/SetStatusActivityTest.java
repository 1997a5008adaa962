/*
 * Edits my profile's status, mood and hobbies through their editor screens, then checks both the
 * profile view and the profile the server returns. edit drives each editor as a device would. It
 * taps the profile, starts the editor from the intent sent for result, and lets the caller change
 * it. It then saves from the menu, waits for the finish and hands the result code back to the
 * profile.
 */
package live.hala;

import static live.hala.Users.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.request.ProfileRequest;

import chat.model.UserProfile;

import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.profile.MyProfileActivity;

import java.util.concurrent.TimeUnit;

import live.aha.n.SetHobbiesActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(StandInRunner.class)
public class SetStatusActivityTest {

    /** Opens the editor that tapping view id on my profile starts, lets act edit it, saves, returns its result. */
    private static <T extends Activity> T edit(MyProfileActivity me, int id, Class<T> editor, java.util.function.Consumer<T> act) {
        me.findViewById(id).performClick();
        final ShadowActivity.IntentForResult open = shadowOf(me).getNextStartedActivityForResult();
        // visible() attaches the editor's window, so its list rows exist as child views for act to
        // click.
        final T a = Robolectric.buildActivity(editor, open.intent).setup().visible().get();
        act.accept(a);
        // Lets work posted by the edits run before Save is pressed.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        shadowOf(a).clickMenuItem(R.id.action_save);
        waitFor(a::isFinishing);
        // receiveResult calls the profile's onActivityResult with the editor's code and an empty
        // Intent.
        shadowOf(me).receiveResult(open.intent, shadowOf(a).getResultCode(), new Intent());
        return a;
    }

    @Test
    public void statusMoodAndHobbiesAreSavedAtTheServerAndShown() throws Exception {
        Users.logIn("12025550145");
        final MyProfileActivity me = Robolectric.buildActivity(MyProfileActivity.class).setup().visible().get();

        // The mood row at position 2 is read back from the server below as m = 2.
        edit(me, R.id.tv_status, SetStatusActivity.class, a -> {
            ((EditText) a.findViewById(R.id.et)).setText("Reading");
            ((RecyclerView) a.findViewById(R.id.list_mood)).getChildAt(2).performClick();
        });
        assertEquals("Reading", ((TextView) me.findViewById(R.id.tv_status)).getText().toString());

        edit(me, R.id.layout_hobby, SetHobbiesActivity.class, a -> {
            final ViewGroup list = a.findViewById(R.id.list);
            // Hobby rows 1 and 3 come back from the server as d = [1,3].
            list.getChildAt(1).performClick();
            list.getChildAt(3).performClick();
        });
        final RecyclerView tags = me.findViewById(R.id.list_hobby_tag);
        assertEquals(2, tags.getAdapter().getItemCount());

        // the server keeps both: status, mood and the two hobbies
        final UserProfile[] saved = new UserProfile[1];
        // The one-element array carries the callback's profile out of the lambda for the wait.
        ProfileRequest.loadProfile(me, ServerStub.deviceId, (code, p) -> saved[0] = (UserProfile) p);
        waitFor(() -> saved[0] != null);
        // The hobby field is a JSON string holding the status s, the mood m and the hobby list d.
        final JSONObject hob = new JSONObject(saved[0].hobby);
        assertEquals("Reading", hob.getString("s"));
        assertEquals(2, hob.getInt("m"));
        assertEquals("[1,3]", hob.getJSONArray("d").toString());
    }
}
