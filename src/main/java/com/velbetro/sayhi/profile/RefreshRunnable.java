/*
 * Runs on the UI thread and calls requestRefresh on the activity held by its RefreshCallback,
 * printing any exception.
 */
package com.velbetro.sayhi.profile;

/**
 * Runnable for refreshing profile UI after avatar change.
 */
class RefreshRunnable implements Runnable {

    RefreshRunnable(final RefreshCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            MyProfileActivity.requestRefresh(callback.profileActivity);
        } catch (final Exception e) {
            (e).printStackTrace();
        }
    }

    final RefreshCallback callback;
}
