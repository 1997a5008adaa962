/*
 * Runs on the UI thread after LoginRunnable succeeds. If the new type bits are a valid step, it
 * clears the account's recent records and saves the bits as the sync key.
 */
package com.velbetro.sayhi;

import app.chat.OptionStore;

class LoginFinishRunnable implements Runnable {
    final LoginRunnable owner;
    final int typeBits;

    LoginFinishRunnable(LoginRunnable ownerRef, int bits) {
        this.owner = ownerRef;
        this.typeBits = bits;
    }

    public void run() {
        if (IMWrapper.isVersionValid(owner.activity, typeBits)) {
            LoginRunnable ownerRef = owner;
            ChatDataHelper.deleteRecentRecords(ownerRef.activity,
                    ownerRef.account);
            OptionStore.saveSyncKey(owner.activity, typeBits);
        }
    }
}
