/*
 * Receives a task result through the TaskCallback binder stub and shows a long toast on the
 * activity's UI thread: the abuse_submitted string when the status is 0, otherwise the message
 * passed in.
 */
package com.velbetro.sayhi;

import android.app.Activity;

import live.hala.R;

import app.util.Util;

class ReportCallback extends TaskCallback.TaskCallbackStub {
    final Activity activity;
    ReportCallback(Activity activity) {
        this.activity = activity;
    }
    private static void showResult(final int statusCode, Activity activity, final String msgOrNul) {
        if (statusCode == 0) {
            Util.showLongToastRes(activity, R.string.abuse_submitted);
        } else if (msgOrNul!=null) {
            Util.showLongToast(activity, msgOrNul);
        }
    }
    @Override
    public void onTaskResult(final int statusCode, final String msgOrNull) {
        final Activity activity = this.activity;
        activity.runOnUiThread(()->showResult(statusCode, activity, msgOrNull));
    }
}
