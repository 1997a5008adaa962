/*
 * Robolectric tests of the Explore tab, page 3 of the home pager, and of the voice-mate screens.
 * The first test clicks each explore button in turn and checks what it opens. The results are a
 * dialog, a store intent for an uninstalled app, the voice-mate activity, and a game list whose
 * entry starts the mini-game host on a page under the hala.server system property. The other tests
 * check that the voice mate's country follows the saved account number, and that a too-long
 * message is refused while a short one yields a stored user row and a reply row.
 */
package app.home.tabs;

import static live.hala.Users.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renlevik.plugin.voicemate.VoiceMateActivity;
import com.renlevik.plugin.voicemate.VoiceMateFragment;
import com.renlevik.plugin.voicemate.VoiceMateManager;

import notesdb.AimPadContract;

import game.webgame.MiniGameActivity;

import live.hala.HalaActivity;
import live.hala.R;
import live.hala.StandInRunner;
import live.hala.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.weldadex.GameListDialog;

/** The Explore tab's buttons, a mini-game in its host, a voice mate chat turn. */
@RunWith(StandInRunner.class)
public class ExploreTest {

    @Test
    public void exploreOpensVipGamesAndVoiceMate() throws Exception {
        Users.logIn("2025550161");
        final HalaActivity home = Robolectric.buildActivity(HalaActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(3);
        // Drains the main looper so the Explore page is created and laid out before its views are
        // found and their positions read.
        shadowOf(Looper.getMainLooper()).idle();
        final View vip = home.findViewById(R.id.vip);
        // the first button sits below the top bar
        final int[] at = new int[2];
        vip.getLocationInWindow(at);
        final int[] top = new int[2];
        home.findViewById(R.id.layout_top).getLocationInWindow(top);
        // The button's top must be at or below the top bar's bottom edge, that is the bar's window
        // y plus its height.
        assertTrue(at[1] >= top[1] + home.findViewById(R.id.layout_top).getHeight());

        vip.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // a sister app that isn't installed: its store page
        home.findViewById(R.id.aha).performClick();
        // With the app not installed, the click starts an intent whose data string names the app's
        // package, as for a store page.
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().contains("live.aha.n"));

        home.findViewById(R.id.voice_mate).performClick();
        assertEquals(VoiceMateActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.play_games).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The game list is a dialog fragment found by its tag; its RecyclerView is measured and
        // laid out by the test itself so its rows exist.
        final GameListDialog games = (GameListDialog) home.getSupportFragmentManager().findFragmentByTag("GameListDlg");
        final RecyclerView list = (RecyclerView) games.getView();
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        // Child 1 is the list's second row, whose click must start the mini-game host.
        list.getChildAt(1).performClick();
        final Intent game = shadowOf(home).getNextStartedActivity();
        assertEquals(MiniGameActivity.class.getName(), game.getComponent().getClassName());
        final MiniGameActivity host = Robolectric.buildActivity(MiniGameActivity.class, game).setup().get();
        // The host's WebView records the last URL it was asked to load; the URL is also the
        // assertion message.
        final String page = shadowOf((android.webkit.WebView) host.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(page, page.startsWith(System.getProperty("hala.server")));
    }

    /** The voice mate's country is the account number's by the asset mobilecode, longer prefixes first (+7 7 is KZ, not RU). */
    @Test
    public void voiceMateCountryIsTheNumbers() {
        // Only the account is saved, with no login, so the country is derived from the stored
        // number alone.
        Users.saveAccount("77012345678", 0, "");
        assertEquals("KZ", VoiceMateManager.getCountry(androidx.test.core.app.ApplicationProvider.getApplicationContext()));
    }

    @Test
    public void voiceMateListsMatesAndAnswers() throws Exception {
        Users.logIn("2025550162");
        // sound off (the screen's Sound item): the mate's clips aren't played here
        VoiceMateManager.setSoundEnabled(androidx.test.core.app.ApplicationProvider.getApplicationContext(), false);
        final VoiceMateActivity a = Robolectric.buildActivity(VoiceMateActivity.class,
                new Intent().putExtra(Intent.EXTRA_SUBJECT, true)).setup().get();
        // Waits for the live mate to load before findMate(0, 0) is expected to return a mate.
        waitFor(() -> VoiceMateManager.liveMate.getValue() != null);
        assertNotNull(VoiceMateManager.findMate(0, 0));
        final View chat = a.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ((EditText) chat.findViewById(android.R.id.edit)).setText("a".repeat(3001)); // over the app's limit: refused, not stored
        chat.findViewById(R.id.bt_action).performClick();
        // The refusal shows only as a toast with the too-long error text; the wait ends once that
        // is the latest toast's text.
        waitFor(() -> a.getString(R.string.error_msg_too_long).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) chat.findViewById(android.R.id.edit)).setText("Tell me a joke");
        chat.findViewById(R.id.bt_action).performClick();
        final VoiceMateFragment.ChatAdapter adapter = (VoiceMateFragment.ChatAdapter)
                ((RecyclerView) chat.findViewById(android.R.id.list)).getAdapter();
        // The voice mate's chat rows are stored under the notes URI with a title path segment, and
        // the test counts them there directly.
        final android.net.Uri chatUri = AimPadContract.CONTENT_URI.buildUpon().appendPath("title").appendPath("739122771").build();
        waitFor(() -> {
            try (android.database.Cursor c = a.getContentResolver().query(chatUri, null, null, null, null)) {
                // Two rows, the user's message and the mate's reply; the refused text added none.
                return c.getCount() == 2;
            }
        });
        // Android hands the provider's change on .../notes to this child URI's loader; Robolectric doesn't.
        a.getContentResolver().notifyChange(chatUri, null);
        waitFor(() -> adapter.getItemCount() >= 2);
        // Exactly two items, matching the two stored rows, so the refused text produced no adapter
        // item either.
        assertEquals(2, adapter.getItemCount());
        // the stand-in's mate answers with the user's words, as a reply (type 1) with its clip
        assertEquals("Tell me a joke", adapter.getItems().get(1).text);
        // The cast makes assertEquals compare two ints.
        assertEquals(1, (int) adapter.getItems().get(1).messageType);
        assertTrue(adapter.getItems().get(1).audioKey.endsWith(".wav"));
    }
}
