package app.util;

import callback.UpdateListener;

/**
 * The callback that waits while the user grants the camera permission in the system settings
 * (request 997); the activity calls it with 0 when the permission is there on return.
 */
public class PendingCallback {
    public static UpdateListener callback;
}
