/*
 * Receives the profiles that SyncTask requested. Each buddy is cached in ImageCache.loadingMap and
 * written to the content provider. When the upload returned a sync key and some ids were flagged,
 * their recent entries are refreshed, and the key is saved if IMWrapper accepts it. The listener
 * then gets code 0.
 */
package app.match;

import app.chat.OptionStore;

import callback.BuddyListCallback;

import chat.model.Buddy;
import chat.model.ImageCache;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;

import java.util.ArrayList;
import java.util.List;

class UploadCallback implements BuddyListCallback {
    final SyncTask task;
    /**
     * -1 means the upload response carried no sync key.
     */
    final int typeBits;
    final ArrayList flagged;

    UploadCallback(SyncTask task, int tmpSyncKey, ArrayList blockedPeerIds) {
        this.task = task;
        this.typeBits = tmpSyncKey;
        this.flagged = blockedPeerIds;
    }

    @Override
    public void onResult(int statusCode, List buddyList) {
        try {
            final int size = buddyList.size();
            for (int i = 0; i < size; i++) {
                final Buddy buddy = (Buddy) buddyList.get(i);
                ImageCache.loadingMap.put(buddy.getBuddyId(), buddy);
                ChatDataHelper.refreshBuddy(task.activity.getContentResolver(), buddy);

            }

            // The key is saved only when it exists and at least one flagged id was refreshed, so a
            // response with no flagged ids leaves the stored key unchanged.
            if (typeBits > -1) {
                final int numBlockedPeers = flagged.size();
                if (numBlockedPeers > 0) {
                    for (int i = 0; i < numBlockedPeers; i++) {
                        final Buddy b = IMWrapper.getBuddyByHiNo(task.activity, (String) flagged.get(i));
                        ChatDataHelper.refreshRecentEntry(task.activity, b, 0, System.currentTimeMillis());
                    }

                    if (IMWrapper.isVersionValid(task.activity, typeBits)) {
                        OptionStore.saveSyncKey(task.activity, typeBits);
                    }
                }
            }

            task.listener.onUpdate(0, "");

        } catch (Exception e) {
            // A failure in any step is only printed, and in that case the listener is not called.
            e.printStackTrace();
        }

    }
}
