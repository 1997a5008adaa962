/*
 * Holds the activity, name and request id of a profile opened while offline. When onReady runs, it
 * fetches the buddy and lets ProfileOpenCallback open the profile.
 */
package app.util;

import android.app.Activity;

import callback.FetchCallback;

import com.velbetro.sayhi.IMWrapper;

class ProfileOpener implements FetchCallback {
    final Activity activity;
    final String name;
    final int source;
    ProfileOpener(final Activity a, String name, int requestId) {
        this.activity = a;
        this.name = name;
        this.source = requestId;
    }

    @Override
    public void onReady() {
        try {
            IMWrapper.getInstance().fetchBuddy(activity, name, new ProfileOpenCallback(this));
        } catch (Exception e) {
            // Fetch exceptions are swallowed, since fillInStackTrace records the trace but prints
            // nothing.
            e.fillInStackTrace();
        }
    }
}
