/*
 * Handles the submit button of the delete-account reason dialog. The typed reason goes on to
 * SettingsAccountNewActivity.deleteAccount, or an error toast is shown and nothing is deleted.
 */
package com.velbetro.sayhi;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import live.hala.R;

import app.util.Util;

class ReasonSubmitListener implements DialogInterface.OnClickListener {
    final EditText et;
    final FragmentActivity activity;

    ReasonSubmitListener(EditText et, FragmentActivity activity) {
        this.et = et;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Trimming makes an entry of only whitespace count as empty.
        final String reason = et.getText().toString().trim();
        if (reason.length() > 0) {
            SettingsAccountNewActivity.deleteAccount(activity, reason);
        } else {
            Util.showLongToastRes(activity, R.string.error_empty_reason);
        }
    }
}
