/*
 * Signs a user in by phone number and hands the outcome back to the calling screen as an activity
 * result. On creation it first reuses an already signed-in Firebase user's phone number and ID
 * token. Failing that, it asks Google Play services for a phone number hint, and the login button
 * opens a manual phone dialog. Every path ends in registerWithPhone, which calls
 * LoginManager.login; onRegisterResult may retry once, and a success goes through finishLogin,
 * which saves the login state and finishes with RESULT_OK.
 */
package live.hala;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;

import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract;
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import app.chat.OptionStore;
import androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult;
import com.google.android.gms.auth.api.identity.Identity;
import androidx.activity.result.ActivityResultLauncher;

import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.profile.SafetyTipsActivity;

import common.customview.EditTextAlertBuilder;
import common.customview.PhoneInputAlertBuilder;

import live.aha.n.FirstTimeLoginActivity;

import app.match.LoginManager;
import app.match.MainScreenController;
import app.match.RequestCache;

import app.theme.ThemeHelper;

import app.util.DeviceId;
import app.util.GcmRegistry;
import app.util.HalaUtils;
import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.Util;

public class HalaFirstTimeLoginActivity
        extends FirstTimeLoginActivity
        implements View.OnClickListener {
    /**
     * Log tag passed to LogUtil.
     */
    private final static String TAG = "HalFstTmeLgAct";

    /**
     * Launcher for the FirebaseUI sign-in contract, registered in onCreate; it stays null if that
     * registration throws.
     */
    private ActivityResultLauncher signInLauncher;
    /**
     * Launcher for the phone-hint IntentSender; onCreate registers it before checkCurrentUser can
     * start a hint request that will need it.
     */
    private ActivityResultLauncher phoneHintLauncher;


    /**
     * Click listener of the terms text: opens SafetyTipsActivity with a page address under
     * "live.aha.dt" and the terms button label under "live.aha.dt2" as its title, then applies the
     * slide transition.
     */
    private void openTermsPage(View v) {
        final Intent in = new Intent(this, SafetyTipsActivity.class);
        in.putExtra("live.aha.dt", "http://www.app.example/privacy_policy.html");
        in.putExtra("live.aha.dt2", getString(R.string.sign_up_term_button));
        startActivity(in);
        NavTransitions.overrideSlideTransition(this);
    }


    /**
     * Only a successful sign-in whose provider is "phone" continues: it records the request in
     * RequestCache, which feeds the cooldown that onClick checks, then re-runs checkCurrentUser
     * without a hint so the signed-in user's token reaches registration. NoClassDefFoundError is
     * caught on its own because it is an Error, not an Exception.
     */
    private void onSignInResult(FirebaseAuthUIAuthenticationResult result) {
        try {
            IdpResponse response = result.getIdpResponse();
            if (result.getResultCode() == Activity.RESULT_OK) {// Successfully signed in
                if (response != null && TextUtils.equals("phone", response.getProviderType())) {
                    RequestCache.markRequested(this);
                    checkCurrentUser(false);
                }
            } else {
                // Sign in failed. If response is null the user canceled the
                // sign-in flow using the back button. Otherwise check
                // response.getError().getErrorCode() and handle the error.
                if (response != null) {
                    // A NO_NETWORK failure only shows a toast; any other error code is also
                    // printed and logged.
                    if (response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
                        Util.showShortToastRes(this, R.string.error_not_connected);
                    } else {
                        Util.showShortToastRes(this, R.string.error_try_later);
                        response.getError().printStackTrace();
                        LogUtil.logErrorWithException(TAG, "Sign-in error: ", response.getError());
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when Play services has built the hint PendingIntent, and launches its IntentSender
     * through phoneHintLauncher. On failure the exception is only printed, so the user sees
     * nothing and can still use the login button.
     */
    private void onPhoneHintIntentReady(Task<PendingIntent> phoneNumberHintTask) {
        try {
            if (phoneNumberHintTask.isSuccessful()) {
                final PendingIntent result = phoneNumberHintTask.getResult();
                phoneHintLauncher.launch(
                        new IntentSenderRequest.Builder(
                                result.getIntentSender()
                        ).build()
                );
            } else {
                if (phoneNumberHintTask.getException() != null) {
                    phoneNumberHintTask.getException().printStackTrace();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A null token is passed on, so registerWithPhone takes the device-id branch. Spaces are
     * removed from the picked number, for example "+1 202 555" becomes "+1202555". Cancelling the
     * picker closes the whole screen, while an empty number just returns and leaves the screen
     * open.
     */
    private void onPhoneHintResult(ActivityResult result) {
        try {
            if (result != null && result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                final String phoneNumber = Identity
                        .getSignInClient(this)
                        .getPhoneNumberFromIntent(result.getData());

                if (TextUtils.isEmpty(phoneNumber)) {
                    return;
                }

                registerWithPhone(phoneNumber.replace(" ", ""), null);
            } else if (result != null && result.getResultCode() == Activity.RESULT_CANCELED) {
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logErrorWithException(TAG, "Phone Number Hint failed", e);
        }
    }

    /**
     * Install-referrer callback: status 0 means c holds the referrer string, which is saved
     * through OptionStore; other statuses are ignored.
     */
    private void onCredentialResult(int status, Object c) {
        if (status == 0) {
            final String referrer = (String) c;
            OptionStore.saveReferer(this, referrer);
        }
    }

    /**
     * Asynchronous request; the resulting PendingIntent arrives in onPhoneHintIntentReady.
     */
    private void requestPhoneNumberHint() {
        Identity
                .getSignInClient(this)
                .getPhoneNumberHintIntent(
                        GetPhoneNumberHintIntentRequest.builder().build()
                )
                .addOnCompleteListener(this::onPhoneHintIntentReady);
    }

    /**
     * Callback of the manual phone dialog: the status is ignored, c is cast to the entered number,
     * and no verification token is sent.
     */
    private void onLoginRequestResult(int status, Object c) {
        registerWithPhone((String) c, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The referrer fetch runs independently of the login flow; its result only reaches
        // OptionStore.
        HalaUtils.fetchInstallReferrer(this, this::onCredentialResult);
        phoneHintLauncher = registerForActivityResult(
                new StartIntentSenderForResult(),
                this::onPhoneHintResult
        );

        // Runs after phoneHintLauncher is registered, because the asynchronous hint callback
        // launches it.
        checkCurrentUser(true);

        try {
            signInLauncher = registerForActivityResult(
                    new FirebaseAuthUIActivityResultContract(),
                    this::onSignInResult
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success, the phone number and the token together make registerWithPhone use the token
     * branch. On failure the user gets a try-later toast.
     */
    private void onTokenTaskComplete(String phoneNumber, Task<GetTokenResult> task) {
        if (task.isSuccessful()) {
            GetTokenResult res = task.getResult();
            registerWithPhone(phoneNumber, res.getToken());
        } else {
            if (task.getException() != null) {
                task.getException().printStackTrace();
            }
            Util.showShortToastRes(this, R.string.error_try_later);
        }
    }

    /**
     * requestPhoneHint is true only from onCreate. When a Firebase user already exists the flag
     * has no effect, because the token path is taken instead. Every Exception and Error is
     * swallowed, leaving the screen usable.
     */
    private void checkCurrentUser(boolean requestPhoneHint) {
        try {
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            if (mAuth.getCurrentUser() != null) {
                FirebaseUser currentUser = mAuth.getCurrentUser();
                // Spaces are stripped so this number matches the format produced by the hint path.
                final String phoneNumber = currentUser.getPhoneNumber().replace(" ", "");
                currentUser.getIdToken(false)
                        .addOnCompleteListener(task -> onTokenTaskComplete(phoneNumber, task));
            } else {
                try {
                    // A hint is requested only when Play services reports
                    // ConnectionResult.SUCCESS.
                    if (requestPhoneHint
                            && com.google.android.gms.common.GoogleApiAvailability
                            .getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                        requestPhoneNumberHint();
                    }
                } catch (ActivityNotFoundException e) {
                    //noop
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            //noop
        }
    }

    /**
     * Builds the themed layout that the base activity shows, clears the translucent status flag
     * before setting up the status bar, and wires the login button and the terms text.
     */
    @Override
    protected View inflateLayout() {
        final int sdk = android.os.Build.VERSION.SDK_INT;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        MainScreenController.setupStatusBar(this);
        final View rootView = ThemeHelper.inflateThemed(this, R.layout.hala_first_time_login);
        rootView.findViewById(R.id.bt_login_phone_number).setOnClickListener(this);

        TextView termsOfService = findViewById(R.id.tv_terms);
        termsOfService.setOnClickListener(this::openTermsPage);
        // The terms sentence is the hint string with the button label inserted. On API 23 it is
        // set as plain text. Otherwise the whole sentence is wrapped in one URLSpan so it is
        // styled as a link, while the click itself is still handled by openTermsPage.
        String termHint = getString(R.string.sign_up_term_hint, getString(R.string.sign_up_term_button));
        if (sdk == Build.VERSION_CODES.M) {
            termsOfService.setText(termHint);
        } else {
            SpannableString htmlSpanned = new SpannableString(termHint);
            htmlSpanned.setSpan(new URLSpan(""), 0, htmlSpanned.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            termsOfService.setText(htmlSpanned, TextView.BufferType.SPANNABLE);
        }




        // Returning true from the long-press handler consumes the press, so the normal click
        // handler does not also open the phone dialog.
        rootView.findViewById(R.id.bt_login_phone_number).setOnLongClickListener(this::showTestNumberDialog);

        return rootView;
    }

    /**
     * Input has its spaces removed and a "1" put in front. For example, "202 555 0141" becomes
     * "12025550141", which ends with the first listed suffix. That string is then used as the
     * phone number, the password, the registration code and the extra login argument. Input
     * matching none of the five suffixes shows error_invalid.
     */
    private boolean showTestNumberDialog(View v) {
        final EditTextAlertBuilder dlg = new EditTextAlertBuilder(
                this,
                0,
                "Set test mobile number to login"
        );
        dlg.setPositiveButton(R.string.ok, (d, w) -> {
            final String portNumber = "1" + dlg.inputView.getText().toString().replace(" ", "");
            if (!Util.isDigitsOnly(portNumber)) {
                Util.showLongToast(this, "Invalid phone no");
            }

            if (portNumber.endsWith("2025550141")
                    || portNumber.endsWith("2025550142")
                    || portNumber.endsWith("2025550143")
                    || portNumber.endsWith("2025550144")
                    || portNumber.endsWith("2025550145")
            ) {
                Util.hideKeyboard(this, dlg.inputView);
                LoginManager.getInstance(this).login(
                        this,
                        portNumber,
                        portNumber,
                        GcmRegistry.getRegistrationId(this),
                        portNumber,
                        portNumber,
                        true,
                        true,
                        (status, c) -> handleRegisterError(portNumber, portNumber, this, status, c)
                );
                return;
            }

            Util.hideKeyboard(this, dlg.inputView);
            Util.showLongToastRes(this, R.string.error_invalid);
        });
        dlg.show();
        return true;
    }

    /**
     * Result of a test-number login: status 0 finishes as an existing account (isNew false), 19235
     * shows the network toast, and any other status shows a try-later toast.
     */
    private void handleRegisterError(
            final String phoneNumber,
            final String password,
            final Activity context,
            int statusCode,
            Object c
    ) {
        if (statusCode == 0) {
            finishLogin(phoneNumber, password, true, false);
        } else if (statusCode == 19235) {
            // network not available
            Util.showLongToastRes(context, R.string.error_network_not_available);
        } else {
            Util.showLongToastRes(context, R.string.error_try_later);
        }
    }


    /**
     * Hands returnData back to the caller with RESULT_OK and closes the screen.
     */
    private void finishWithResult(Intent returnData) {
        setResult(RESULT_OK, returnData);
        finish();
    }

    /**
     * Saves login state type 2 with the phone number, the password, IMWrapper's session key code
     * and ServerStub.sessionToken. The result carries "live.aha.dt" = true, plus "live.aha.dt2" =
     * true only for a new registration.
     */
    private void finishLogin(
            final String phoneNumber,
            final String password,
            boolean needsVerification,
            boolean isNew
    ) {

        IMWrapper.getInstance();
        OptionStore.saveLoginState(this, 2, phoneNumber, password, IMWrapper.getSessionKeyCode(), ServerStub.sessionToken);
        final Intent returnData = new Intent();
        returnData.putExtra("live.aha.dt", true);
        if (isNew) {
            returnData.putExtra("live.aha.dt2", true);
        }
        // Posting to the UI thread means the finish happens there, whichever thread the login
        // callback used.
        runOnUiThread(() -> finishWithResult(returnData));
    }


    /**
     * Outcome of the second login attempt: only status 0 is handled, and it finishes as a new
     * account; any other status leaves the screen with no message.
     */
    private void onRetryRegisterResult(
            final String phoneNumber,
            final String password,
            int statusCode,
            Object c
    ) {
        if (statusCode == 0) {
            finishLogin(phoneNumber, password, true, true);
        }
    }

    /**
     * Derives the credentials from the device id. Without a token, the password is the MD5 hex of
     * the device id and the registration code is the device id. With a token "t", the password is
     * "_" followed by the same MD5 hex and the registration code is "t". The phone number is
     * logged at info level.
     */
    private void registerWithPhone(
            final String phoneNumber,
            final String verifyToken
    ) {
        final String deviceId = DeviceId.getDeviceId(this);
        final String password;
        final String regCode;
        if (TextUtils.isEmpty(verifyToken)) {
            password = Util.md5Hex(deviceId);
            regCode = deviceId;
        } else {
            password = "_" + Util.md5Hex(deviceId);
            regCode = verifyToken;
        }
        LogUtil.logInfo(TAG, "phone:" + phoneNumber);

        LoginManager.getInstance(this)
                .login(
                        this,
                        phoneNumber,
                        password,
                        GcmRegistry.getRegistrationId(this),
                        regCode,
                        null,
                        true,
                        true,
                        (statusCode, c) -> onRegisterResult(phoneNumber, password, regCode, statusCode, c));
    }

    /**
     * Status 0 finishes as an existing account. For status 160, the second call reuses the same
     * password and registration code and routes its result to onRetryRegisterResult. Status 19235
     * shows the network toast, and any other code gives no feedback.
     */
    private void onRegisterResult(
            final String phoneNumber,
            final String password,
            final String regCode,
            int statusCode,
            Object c
    ) {

        if (statusCode == 0) {
            finishLogin(phoneNumber, password, true, false);
        } else if (statusCode == 160) {
            // log in again, passing the phone number as well
            LoginManager.getInstance(this).login(
                    this,
                    phoneNumber,
                    password,
                    GcmRegistry.getRegistrationId(this),
                    regCode,
                    phoneNumber,
                    true,
                    true,
                    (code, cc) -> onRetryRegisterResult(phoneNumber, password, code, cc)
            );
        } else if (statusCode == 19235) {
            // network not available
            Util.showLongToastRes(this, R.string.error_network_not_available);
        }
    }

    /**
     * Adds nothing; it only delegates to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(
            View v
    ) {
        if (v.getId() == R.id.bt_login_phone_number) {
            // The cooldown is in milliseconds and is shown in whole seconds. For example, 4500
            // becomes 4, and anything under 1000 becomes 0, which is displayed as 1.
            long coolDown = RequestCache.getCooldownLeft(this);
            if (coolDown > 0) {
                coolDown = coolDown / 1000;
                final String msg = getString(R.string.wait_for_seconds, String.valueOf(coolDown <= 0 ? 1 : coolDown));
                Util.showLongToast(this, msg);
                return;
            }
            // If the dialog fails to open, the user sees a try-later toast and the exception is
            // sent to Crashlytics.
            try {
                PhoneInputAlertBuilder.showPhoneDialog(this, this::onLoginRequestResult);
            } catch (Exception e) {
                Util.showLongToastRes(this, R.string.error_try_later);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

}
