package live.hala;

import android.os.Bundle;

import live.aha.n.AddBuddyActivity;

/**
 * Adds no behavior; everything comes from AddBuddyActivity.
 */
public class HalaAddBuddyActivity extends AddBuddyActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
