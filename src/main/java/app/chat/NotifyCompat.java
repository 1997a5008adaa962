package app.chat;

/**
 * Has no state, and its only method does nothing when called.
 */
public abstract class NotifyCompat {
	/** No-op; called before notification channels are created. */
	public static void ensureChannelSupport() {
	}
}
