package live.hala;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The device's rule that Robolectric's ShadowActivity lacks: Activity.finish() hands on the
 * result the activity holds then, so a setResult after finish() changes nothing. One of
 * StandInRunner's shadows, so the tests' and the launcher's.
 */
@Implements(Activity.class)
public class ResultAtFinish extends ShadowActivity {

    @Implementation
    @Override
    protected void setResult(int resultCode) {
        if (!isFinishing()) {
            super.setResult(resultCode);
        }
    }

    @Implementation
    @Override
    protected void setResult(int resultCode, Intent data) {
        if (!isFinishing()) {
            super.setResult(resultCode, data);
        }
    }
}
