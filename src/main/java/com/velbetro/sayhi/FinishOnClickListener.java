package com.velbetro.sayhi;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

/**
 * Negative button of the reason dialog. It always finishes the activity, and for feedback-labelled
 * reasons it first sets result 167.
 */
class FinishOnClickListener implements DialogInterface.OnClickListener {
    final int reasonIndex;
    final FragmentActivity activity;

    FinishOnClickListener(int reasonIndex, FragmentActivity activity) {
        this.reasonIndex = reasonIndex;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // for reasons whose button reads "feedback", result code 167 tells the caller to open feedback
        if (reasonIndex != 0 && reasonIndex != 1 && reasonIndex != 2 && reasonIndex != 4) {
            activity.setResult(167);
        }
        activity.finish();

    }
}
