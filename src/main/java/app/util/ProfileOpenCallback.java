/*
 * Opens the profile fetched for a queued ProfileOpener with its saved activity and request id; a
 * nonzero error or a null buddy opens nothing.
 */
package app.util;

import callback.ActionListener;

import chat.model.Buddy;

class ProfileOpenCallback implements ActionListener {
    final ProfileOpener opener;

    ProfileOpenCallback(final ProfileOpener opener) {
        this.opener = opener;
    }
    
    @Override
    public void onResult(int errorCode, Buddy buddy) {
        if (errorCode == 0 && buddy != null) {
            NavTransitions.openProfileWithSource(opener.activity, buddy, opener.source);
        }
    }
}
