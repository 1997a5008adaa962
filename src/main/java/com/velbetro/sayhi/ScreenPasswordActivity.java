/*
 * Shows a PIN pad that either unlocks the app or sets, changes or disables the stored screen
 * password, depending on the "live.aha.dt7" extra. onCreate decides isSetup, and setupViews wires
 * each pad key and picks the starting mode. onClick appends a key's label, deletes the last
 * character, or on OK advances a small state machine. Mode 0 checks the password and opens the
 * main activity. Mode 1 verifies the old password, mode 2 takes a new one (empty disables the
 * password), and mode 3 confirms it.
 */
package com.velbetro.sayhi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.chat.OptionStore;
import app.util.Util;

import common.customview.MagicButton;

import live.hala.R;
import live.hala.Tracking;

public class ScreenPasswordActivity extends Activity implements View.OnClickListener {

    private boolean isSetup;
    /**
     * 0 means unlock, 1 verify the old password, 2 enter a new password, and 3 confirm it.
     */
    private int mode;
    /**
     * Holds the new password between mode 2 and mode 3; mode 3 compares the confirmation against
     * it.
     */
    private String pendingPassword;
    private EditText passwordField;
    /**
     * Its extras are forwarded to the main activity after a successful unlock.
     */
    private Intent originalIntent;

    private void setupViews() {
        if (isSetup) {
            findViewById(R.id.tv).setVisibility(View.VISIBLE);
        }
        passwordField = findViewById(R.id.et);
        passwordField.setTransformationMethod(new PasswordMaskTransformation());
        if (isSetup) {
            String currentPassword = OptionStore.getScPassword(this);
            // With a stored password, the user must verify it first (mode 1). Without one, a new
            // password is taken directly (mode 2).
            if (currentPassword != null && currentPassword.length() > 0) {
                passwordField.setHint(R.string.old_password);
                mode = 1;
            } else {
                passwordField.setHint(R.string.new_password);
                mode = 2;
            }
        }else{
            mode=0;
        }
        ViewGroup layoutPad = findViewById(R.id.layout_pad);
        int rowCount = layoutPad.getChildCount();
        // Every child of layout_pad is cast to ViewGroup as a row of keys, and each key in each
        // row gets this activity as its click listener.
        for (int i = 0; i < rowCount; ++i) {
            ViewGroup vgRow = (ViewGroup) layoutPad.getChildAt(i);
            int keyCount = vgRow.getChildCount();
            for (int n = 0; n < keyCount; ++n) {
                vgRow.getChildAt(n).setOnClickListener(this);
            }
        }

        // Returning false leaves the long press unconsumed, so the normal click still fires on
        // release. That click's delete then finds the field already empty.
        findViewById(R.id.del).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                passwordField.setText("");
                return false;
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Only MagicButton keys react; other views in the pad are ignored.
        if (!(v instanceof MagicButton)) {
            return;
        }
        MagicButton b = (MagicButton) v;
        b.onTap();
        // Keys are identified by their label, compared with the localized del and ok strings. Any
        // other label is appended as typed text.
        String button_text = b.getText().toString();

        if (button_text.equals(getString(R.string.del))) {
            String password_str = passwordField.getText().toString();
            int password_len = password_str.length();
            if (password_len > 0) {
                // Drops the last character, so "123" becomes "12". An empty field is left as is.
                passwordField.setText(password_str.substring(0, password_len - 1));
            }

        } else if (button_text.equals(getString(R.string.ok))) {
            String password2 = passwordField.getText().toString();
            switch (mode) {
                case 0:
                    // A wrong entry clears the field and keeps the user on this screen.
                    if (!password2.equals(OptionStore.getScPassword(this))) {
                        Util.showLongToastRes(this, R.string.error_invalid_password);
                        passwordField.setText("");
                        return;
                    }
                    // The main activity class is obtained from the Application, which is cast to
                    // Tracking.
                    Intent intent = new Intent(this, ((Tracking) getApplicationContext()).getMainActivityClass());
                    if (originalIntent != null) {
                        intent.putExtras(originalIntent);
                    }
                    intent.putExtra("live.aha.dt8", true);
                    startActivity(intent);

                    finish();
                    break;
                case 1:
                    if (!password2.equals(OptionStore.getScPassword(this))) {
                        Util.showLongToastRes(this, R.string.error_invalid_password);
                        passwordField.setText("");
                    } else {
                        // After the old password matches, the flow moves to entering a new one.
                        pendingPassword = password2;
                        mode = 2;
                        passwordField.setHint(R.string.new_password);
                        passwordField.setText("");
                    }
                    break;
                case 2:
                    // Submitting an empty new password saves "" and finishes, which turns the
                    // screen password off.
                    if (password2.length() == 0) {
                        OptionStore.saveScPassword(this, "");
                        Util.showLongToastRes(this, R.string.screen_password_disabled);
                        finish();
                    } else {
                        pendingPassword = password2;

                        mode = 3;
                        passwordField.setHint(R.string.confirm_password);
                        passwordField.setText("");

                    }
                    break;
                case 3:
                    // A mismatch returns to mode 2, so the user must enter the new password and
                    // confirm it again.
                    if (password2.equals(pendingPassword)) {
                        OptionStore.saveScPassword(this, password2);
                        Util.showLongToastRes(this, R.string.screen_password_changed);
                        finish();
                    } else {
                        mode = 2;
                        passwordField.setText("");
                        passwordField.setHint(R.string.new_password);
                        Util.showLongToastRes(this, R.string.error_password_not_match);
                    }
                    break;
            }

        } else {
            String password2 = passwordField.getText().toString();
            // The key label is appended, so "12" plus key "3" gives "123".
            passwordField.setText(password2 + button_text);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is requested on every API level except 26 (Android 8.0).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Dims the window behind this activity with a dim amount of 0.7.
        Util.setWindowDimAmount(this, 0.7f);
        setContentView(R.layout.zscreen_password);
        originalIntent = getIntent();
        // An extra that is present but not a string makes getStringExtra return null and equals
        // throw; the catch then falls back to unlock mode.
        try {
            if (originalIntent != null && originalIntent.hasExtra("live.aha.dt7")) {

                if (originalIntent.getStringExtra("live.aha.dt7").equals("pre_screen_password")) {
                    isSetup = true;
                } else {
                    isSetup = false;
                }
            } else {
                isSetup = false;
            }
        } catch (Exception ignored) {
            isSetup = false;
        }

        // Runs after setContentView and after isSetup is settled, because it looks up views and
        // chooses the mode from isSetup.
        setupViews();
    }
}
