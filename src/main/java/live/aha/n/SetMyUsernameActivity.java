/*
 * Lets the user choose a username, normalized to trimmed lower case, and sends it as profile key
 * "sn". After a success the name is stored in ServerStub.lastAccountId and the screen closes with
 * RESULT_OK. Any other response code goes through handleUsernameResult on the UI thread.
 */
package live.aha.n;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.velbetro.sayhi.SwipeActionBarActivity;
import com.velbetro.sayhi.ServerStub;

import app.chat.ui.ChatListBinder;

import java.util.ArrayList;

import live.hala.R;

import app.util.NavTransitions;
import app.util.Util;

import app.request.UpdateProfileRequest;

import org.json.JSONObject;

public class SetMyUsernameActivity extends SwipeActionBarActivity implements View.OnClickListener {

    private EditText usernameInput;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_set_my_username);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.set_my_username);
        ChatListBinder.applyWindowInsets(toolbar);

        usernameInput = (EditText)findViewById(R.id.et);

        findViewById(R.id.bt_set_user_name).setOnClickListener(this);
    }

    /**
     * Code 167 means the name is taken. Code 168 carries a replacement name under "d" in a
     * JSONObject, which is stored and closes the screen without setting RESULT_OK, and does
     * nothing if data is another type. Any other code shows "ERROR:" with the code.
     */
    private static void handleUsernameResult(int code, Activity activity, Object data){
        try {
            if (code == 167) {
                Util.showLongToastRes(activity, R.string.error_duplicate_username);
            } else if(code == 168){
                if(data instanceof JSONObject){
                    JSONObject jData = (JSONObject) data;
                    ServerStub.lastAccountId = jData.getString("d");
                    NavTransitions.finishWithTransition(activity);
                }
            }else{
                Util.showLongToast(activity, "ERROR:" + code);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void onUsernameUpdated(String username, int responseCode, Object data) {
        if (responseCode == 0) {

            setResult(RESULT_OK);
            Util.showLongToastRes(this, R.string.action_succeed);

            ServerStub.lastAccountId = username;
            NavTransitions.finishWithTransition(this);

        }else{
            final Activity that = SetMyUsernameActivity.this;
            runOnUiThread(()-> handleUsernameResult(responseCode, that, data));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_set_user_name) {
            // Validation runs on the normalized value: "  Ab1 " becomes "ab1", passes the
            // alphanumeric check, then fails the four-character minimum.
            final String username =  usernameInput.getText().toString().trim().toLowerCase();

            if (!Util.isAlphanumeric(username)) {
               Util.showLongToastRes(this, R.string.error_invalid_username);
               return;
            }
            if(username.length() < 4) {
                Util.showLongToastRes(this, R.string.error_set_my_username_too_short);
                return;
            }

            final ArrayList<String> keys = new ArrayList<>();
            final ArrayList<String> vals = new ArrayList<>();

            keys.add("sn");
            vals.add(username);
            // The lambda captures the normalized username, so onUsernameUpdated stores exactly the
            // value that was sent.
            UpdateProfileRequest.updateProfile(SetMyUsernameActivity.this,keys, vals,(responseCode, data) ->
                onUsernameUpdated(username, responseCode, data)
            );

        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // Up navigation closes the screen with the app's transition and sends nothing to the
        // server.
        if (id == android.R.id.home) {
            NavTransitions.finishWithTransition(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
