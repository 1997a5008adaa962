package live.hala;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.SwipeActionBarActivity;

import app.chat.ui.ChatListBinder;
import app.match.ContactSync;
import app.util.NavTransitions;
import app.util.Util;

import chat.model.Buddy;

/**
 * Sends a friend request to "live.aha.dt" with an optional greeting, as request type
 * "live.aha.dt3" of ContactSync.submit. RESULT_OK once the server took it.
 */
public class HalaAddRequestActivity extends SwipeActionBarActivity implements View.OnClickListener {

    private String userId;
    private int requestType;
    private EditText messageText;

    /** ContactSync reports a refused request only as the "live.aha.emsg" broadcast. */
    private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String text = intent.getStringExtra("live.aha.dt2");
            Util.showLongToast(HalaAddRequestActivity.this, text != null ? text : "ERROR:" + intent.getIntExtra("live.aha.dt", -1));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_request);
        userId = getIntent().getStringExtra("live.aha.dt");
        requestType = getIntent().getIntExtra("live.aha.dt3", 4);
        final Buddy buddy = IMWrapper.getBuddyByHiNo(this, userId);
        if (buddy == null) {
            finish();
            return;
        }
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.request_friendship_title);
        ChatListBinder.applyWindowInsets(toolbar);

        ((TextView) findViewById(R.id.tv_name)).setText(
                getString(R.string.request_friendship_description, buddy.getBestName(this)));
        Buddy.loadAvatar(this, IMWrapper.getInstance(), (ImageView) findViewById(R.id.iv_icon),
                buddy.getImageName(), buddy.getGender(), null);
        messageText = (EditText) findViewById(R.id.et_message);
        findViewById(R.id.bt_send).setOnClickListener(this);
        ContextCompat.registerReceiver(this, errorReceiver, new IntentFilter("live.aha.emsg"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(errorReceiver);
        } catch (IllegalArgumentException notRegistered) {
            // finished in onCreate before registering
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.bt_send) {
            return;
        }
        final String message = messageText.getText().toString().trim();
        ContactSync.getInstance().submit(this, userId, requestType, message, (code, result) -> runOnUiThread(() -> {
            if (code == 0) {
                Util.showLongToastRes(this, R.string.show_apply_request_sent);
                setResult(RESULT_OK);
                NavTransitions.finishWithTransition(this);
                return;
            }
            if (code == 19235) {
                Util.showLongToastRes(this, R.string.error_network_not_available);
            } else if (code == 103) {
                Util.showLongToastRes(this, R.string.error_not_connected);
            } else if (result instanceof String) {
                Util.showLongToast(this, (String) result);
            } else {
                Util.showLongToast(this, "ERROR:" + code);
            }
        }));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavTransitions.finishWithTransition(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
