package live.hala;

import android.os.Bundle;

import com.velbetro.sayhi.SettingsNewActivity;

/**
 * Adds no behavior; everything comes from SettingsNewActivity.
 */
public class HalaSettingsNewActivity extends SettingsNewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
