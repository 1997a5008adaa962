/*
 * Opens the official chat screen just as ChatOfficialActivity does, adding no behaviour of its
 * own.
 */
package live.hala;

import android.os.Bundle;

import com.velbetro.sayhi.ChatOfficialActivity;

public class HalaChatOfficialActivity extends ChatOfficialActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
