package live.hala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.chat.ServerUrls;

import com.teldavex.luckyrotatetest.LuckyRotateTestActivity;
import com.teldavex.luckyrotatetest.ZhuanpanView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the wheel as drawn
public class PrizeActivityTest {

    /** Three opened invitations unlock the wheel; it stops on the drawn prize, which shows in the history. */
    @Test
    public void invitationsUnlockTheWheelAndTheWinShowsInHistory() throws Exception {
        Users.logIn("5555001");
        for (int i = 0; i < 3; i++) { // three friends open the shared invitation page
            // The whole body is read so that each request completes; its content is not checked.
            try (InputStream page = new URL(ServerUrls.getPageUrl(ApplicationProvider.getApplicationContext())).openStream()) {
                page.readAllBytes();
            }
        }
        final PrizeActivity prizes = Robolectric.buildActivity(PrizeActivity.class).setup().get();
        final TextView count = prizes.findViewById(R.id.tv_num);
        // The count is filled in asynchronously, so waitFor idles the main looper until some text
        // is shown.
        Users.waitFor(() -> count.getText().length() > 0);
        assertEquals("3", count.getText().toString());
        prizes.findViewById(R.id.tv_win_prize_1).performClick();
        // The started intent goes to the wheel unchanged, so it carries the extras PrizeActivity
        // put in.
        final Intent wheelIntent = shadowOf(prizes).getNextStartedActivity();

        final LuckyRotateTestActivity wheel = Robolectric.buildActivity(LuckyRotateTestActivity.class, wheelIntent).setup().get();
        final long t = SystemClock.uptimeMillis();
        wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The release is sent only once the wheel activity holds RESULT_OK.
        Users.waitFor(() -> shadowOf(wheel).getResultCode() == Activity.RESULT_OK);
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // Advances the paused main looper nine seconds, running the spin animation and what it
        // schedules, such as the result dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9)); // the spin
        final Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(true, result != null && result.isShowing());
        final int landed = underPointer(wheel.findViewById(R.id.zhuanpanView));

        final PrizeHistoryActivity history = Robolectric.buildActivity(PrizeHistoryActivity.class).setup().get();
        assertEquals(history.getString(R.string.redeem_history), history.getSupportActionBar().getTitle());
        final RecyclerView rows = history.findViewById(android.R.id.list);
        final TextView empty = history.findViewById(R.id.tv_history_empty);
        // History loads asynchronously; a row or the visible empty label ends the wait, and that
        // decides the branch below.
        Users.waitFor(() -> rows.getChildCount() > 0 || empty.getVisibility() == View.VISIBLE);
        // Every TextView's text, one per line, so the checks below find the sentence anywhere in
        // the dialog.
        final String said = texts(result.getWindow().getDecorView());
        if (rows.getChildCount() > 0) { // the won prize, named alike in the result and the history
            final String won = ((TextView) rows.getChildAt(0).findViewById(android.R.id.text1)).getText().toString();
            // On failure the message shows what the dialog actually said.
            assertTrue(said, said.contains(history.getString(R.string.win_prize_prize, won)));
            final ImageView icon = rows.getChildAt(0).findViewById(android.R.id.icon);
            assertEquals(middle(((BitmapDrawable) icon.getDrawable()).getBitmap()), landed); // the wheel stopped on it
        } else { // nothing won
            assertEquals(history.getString(R.string.no_history), empty.getText().toString());
            assertTrue(said, said.contains(history.getString(R.string.lucky_no_reward_hint)));
            // With no win, the colour under the pointer must be the centre of the zbonus_thanks
            // picture.
            assertEquals(middle(BitmapFactory.decodeResource(history.getResources(), R.drawable.zbonus_thanks)), landed);
        }
    }

    /** The colour the wheel shows under the pointer (at its top) once the spin has ended, as drawn on screen. */
    private static int underPointer(ZhuanpanView wheel) {
        final Animation spin = wheel.getAnimation();
        final Transformation end = new Transformation();
        // Asking one millisecond past start plus duration clamps the animation to its end, so end
        // holds the final matrix.
        spin.getTransformation(spin.getStartTime() + spin.getDuration() + 1, end);
        final float[] m = new float[9];
        end.getMatrix().getValues(m);
        final Bitmap seen = Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(seen);
        // For a rotation by angle a, MSCALE_X is cos a and MSKEW_Y is sin a. For 90°, atan2(1, 0)
        // = π/2 gives 90. View.draw paints without the animation, so the turn is put on the canvas
        // by hand.
        canvas.rotate((float) Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])), seen.getWidth() / 2f, seen.getHeight() / 2f);
        wheel.draw(canvas);
        // The pointer spot lies above the centre by 0.35 of the wheel bitmap's width. For a 600 px
        // high view and a 500 px bitmap that is y = 300 − 175 = 125.
        return seen.getPixel(seen.getWidth() / 2, (int) (seen.getHeight() / 2f - 0.35f * wheel.wheelBitmap.getWidth()));
    }

    /** The colour in the middle of a prize picture. */
    private static int middle(Bitmap picture) {
        // For even sizes integer division takes the lower-right middle pixel: a 100 × 80 picture
        // gives (50, 40).
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    /**
     * Depth first, and EditTexts and Buttons count as TextViews; a view that is neither a TextView
     * nor a ViewGroup adds nothing.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
