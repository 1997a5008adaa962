package app.util;

import callback.UpdateListener;

/**
 * The job waiting for the camera permission that the user was sent to grant in the system
 * settings (request 997). The chat screen runs it with key 0 on return once the permission is
 * granted.
 */
public final class PendingCallback {

    public static UpdateListener callback;

    private PendingCallback() {
    }
}
