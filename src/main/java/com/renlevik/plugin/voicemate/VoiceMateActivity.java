package com.renlevik.plugin.voicemate;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import app.theme.ThemeHelper;
import app.util.Util;

import com.velbetro.sayhi.SwipeActionBarActivity;

/**
 * Host of the voice mate screens, started by Navigator.openVoiceMate by class name. The voice grid
 * (VoiceMateFragment2) is the first screen; its "rc" result opens the chat (VoiceMateFragment) on
 * the back stack, and EXTRA_SUBJECT opens the chat at once. The mates are loaded on creation.
 */
public class VoiceMateActivity extends SwipeActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.inflateThemed(this, live.hala.R.layout.activity_voice_mate);
        getSupportActionBar().setTitle(live.hala.R.string.voice_mate_name);

        // The grid and the favourite dialog report on this manager, so the grid is added here
        // directly and not inside another fragment.
        final FragmentManager fm = getSupportFragmentManager();
        fm.setFragmentResultListener("rc", this, (requestKey, result) -> showChat());
        if (savedInstanceState == null) {
            fm.beginTransaction().add(live.hala.R.id.container, new VoiceMateFragment2()).commit();
            if (getIntent().getBooleanExtra(Intent.EXTRA_SUBJECT, false)) {
                showChat();
            }
        }
        // Without a forced load, a holder that gets no value means the mates are already there.
        VoiceMateManager.fetchMates(this, false).observe(this, msg -> showLoadResult((String) msg));
    }

    /**
     * The grid's view is destroyed under the chat, so "init_mute" is set after the switch: it waits
     * for the rebuilt grid, whose intro clip then stays paused until the user presses play.
     */
    private void showChat() {
        final FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(live.hala.R.id.container, new VoiceMateFragment())
                .addToBackStack(null).commit();
        fm.executePendingTransactions();
        fm.setFragmentResult("init_mute", new Bundle());
    }

    // "" means the mates are loaded; any other value is the message for the user.
    private void showLoadResult(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Util.showLongToast(this, msg);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves the chat for the grid first, as back does.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
