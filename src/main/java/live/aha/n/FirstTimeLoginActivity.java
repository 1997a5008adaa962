/*
 * Shows a themed login screen with Facebook and Google buttons and reacts to broadcasts reporting
 * errors, messages or a finished login. The receiver is registered in onStart and removed in
 * onStop, so broadcasts are handled only while the activity is started. The resumed flag, kept by
 * onResume and onPause, decides whether error broadcasts are shown. The result starts as 1 and
 * becomes RESULT_OK only on an "aha.lacd" broadcast.
 */
package live.aha.n;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;

import com.velbetro.sayhi.ChatDataHelper;

import app.chat.ui.ChatListBinder;

import app.theme.ThemeHelper;

import live.hala.R;

import app.util.NavTransitions;
import app.util.LogUtil;
import app.util.PermissionHelper;
import app.util.Util;

public class FirstTimeLoginActivity extends AppCompatActivity
        implements View.OnClickListener, com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
{

    /**
     * Asks Google sign-in for an ID token for the given server client ID, plus the account's
     * email, ID and profile; the options are rebuilt on each Google click.
     */
    private GoogleSignInOptions buildSignInOptions()
    {
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .requestId()
                .requestProfile()
                .build();
    }


    protected void initView(View v) {
        // Default result the caller sees if the screen closes without an "aha.lacd" broadcast.
        setResult(1);
        NavTransitions.showLoading(this, v);

        try {
            com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        } catch (Exception e) {
        }


    }

    protected View inflateLayout() {
        // Both buttons share this activity as listener; onClick acts only on the Google button's
        // ID.
        final View v = ThemeHelper.inflateThemed(this, R.layout.first_time_login);
        v.findViewById(R.id.bt_login_facebook).setOnClickListener(this);
        SignInButton btGLogin = (SignInButton) v.findViewById(R.id.bt_login_google);
        btGLogin.setStyle(SignInButton.SIZE_WIDE, SignInButton.COLOR_LIGHT);
        btGLogin.setOnClickListener(this);

        return v;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtil.logInfo("FirstTimLgnAct", "zOActRet reqCode:" + requestCode + " retcode:" + resultCode);

        // Only request code 729 logs a save status; other results, including the sign-in started
        // with code 1, are only logged by the line above.
        if (requestCode == 729) {
            if (resultCode == Activity.RESULT_OK) {
                LogUtil.logWarning("FirstTimLgnAct", "SAVE: OK");
            } else {
                LogUtil.logError("FirstTimLgnAct", "SAVE: Canceled by user");
            }
        }
    }


    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.bt_login_google) {


            com.google.android.gms.common.GoogleApiAvailability googleApi = com.google.android.gms.common.GoogleApiAvailability.getInstance();
            final int code = googleApi.isGooglePlayServicesAvailable(this);
            // A nonzero code always ends the click here. The toast shows only when isUserResolvableError rejects the
            // code or showErrorDialogFragment returns false; showErrorDialogFragment is given request code 777.
            if (code != com.google.android.gms.common.ConnectionResult.SUCCESS) {
                if (!googleApi.isUserResolvableError(code) ||
                        !googleApi.showErrorDialogFragment(this, code, 777)) {
                    Toast.makeText(this, com.google.android.gms.common.GoogleApiAvailability.getInstance().getErrorString(code), Toast.LENGTH_LONG).show();
                }
                return;
            }


            GoogleSignInOptions gso = buildSignInOptions();
            // Request code 1 tags this sign-in result when it reaches onActivityResult.
            startActivityForResult(com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, gso).getSignInIntent(), 1);
        }
    }

    /**
     * Any exception, such as equals throwing on a null action, is caught and logged so one bad
     * broadcast cannot crash the screen.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent it) {
            try {
                final Activity activity = FirstTimeLoginActivity.this;
                final String action = it.getAction();
                if (action.equals("live.aha.emsg")) {
                    // Errors are shown only while resumed, but the waiting dialog is dismissed and
                    // onLoginStateChanged(true) is called in either case.
                    if (FirstTimeLoginActivity.this.resumed) {
                        // A value of 404 under "live.aha.dt" (-1 when missing) means the app is
                        // outdated: the market page opens and this screen closes.
                        if (it.getIntExtra("live.aha.dt", -1) == 404) {
                            Util.showLongToastRes(activity, R.string.please_update_to_latest_version);
                            ChatDataHelper.openMarketPage(activity);
                            activity.finish();
                        } else {
                            ChatListBinder.showIntentError(activity, it);
                        }
                    }
                    ChatDataHelper.dismissWaitingDialog();
                    onLoginStateChanged(true);
                } else if (action.equals("aha.asdnm")) {

                                     // Message broadcasts show the string under "live.aha.dt" even
                                     // while the screen is paused.
                                     Util.showLongToast(activity,it.getStringExtra("live.aha.dt"));
                } else if (action.equals("aha.lacd")) {
                    ChatDataHelper.dismissWaitingDialog();
                    // Login done: the caller gets RESULT_OK with boolean extra "live.aha.dt" set
                    // to true, replacing the 1 set in initView.
                    final Intent valData = new Intent();
                    valData.putExtra("live.aha.dt", true);
                    activity.setResult(Activity.RESULT_OK, valData);
                    activity.finish();

                }
            } catch (Exception e) {
                LogUtil.logErrorWithException("FirstTimLgnAct", "ERROR in onReceive", e);
            }
        }
    };

    private void onLoginStateChanged(boolean status) {

    }


    /**
     * Filled by the instance initializer below, which runs before onCreate, so all three actions
     * are present when onStart registers the receiver.
     */
    private final IntentFilter receiverFilter = new IntentFilter();

    {
        receiverFilter.addAction("live.aha.emsg");
        receiverFilter.addAction("aha.asdnm");
        receiverFilter.addAction("aha.lacd");
    }

    /**
     * Starts true so a broadcast arriving before the first onResume is still shown.
     */
    private boolean resumed = true;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        initView(inflateLayout());

        permissionHelper = new PermissionHelper(this);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Both dialog callbacks end in the two-argument version, which logs and returns null, so
        // no managed dialog is created.
        return onCreateDialog(id, null);

    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        LogUtil.logInfo("FirstTimLgnAct", "into onCreateDialog");
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        resumed = false;

        super.onPause();
    }


    private PermissionHelper permissionHelper = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The helper gets the first chance to consume the result; super handles it when the helper
        // is null or returns false.
        if (null == permissionHelper || !permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    protected void onResume() {
        resumed = true;

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Must stay paired with unregisterReceiver in onStop.
        ContextCompat.registerReceiver(this, receiver, receiverFilter, ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    protected void onStop() {

        super.onStop();
        LogUtil.logInfo("FirstTimLgnAct", "on stop called!");

        // Undoes the registration from onStart; the waiting dialog is dismissed too, so it does
        // not outlive the stopped screen.
        unregisterReceiver(receiver);
        ChatDataHelper.dismissWaitingDialog();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }
    @Override
    public void onConnected(Bundle bundle) {

    }

}
