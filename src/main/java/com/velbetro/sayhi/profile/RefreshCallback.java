/*
 * Posts a RefreshRunnable to the activity's UI thread when an avatar upload reports status 0; any
 * other status does nothing.
 */
package com.velbetro.sayhi.profile;

import callback.UpdateListener;

/**
 * Callback after avatar upload for refreshing the profile view.
 */
class RefreshCallback implements UpdateListener {

    RefreshCallback(final MyProfileActivity activity) {
        this.profileActivity = activity;
    }

    @Override
    public void onUpdate(final int status, final Object object) {

        if (status == 0) {
            profileActivity.runOnUiThread(new RefreshRunnable(this));
        }
    }

    final MyProfileActivity profileActivity;
}
