package app.chat;

/**
 * The shared state of the mixing string cipher (the connectivity code decodes under its lock),
 * and the switch for the Pangle interstitials.
 */
public final class MixCipherState {

    public static final Object LOCK = new Object();
    /** The same lock as {@link #LOCK}. */
    public static final Object lock = LOCK;
    public static int index;
    public static int position;
    public static char temp;
    public static char current;

    private MixCipherState() {
    }

    /**
     * Whether Pangle ads are shown; the same switch as ServerUrls.isSupported().
     */
    public static boolean isSupported() {
        return true;
    }
}
