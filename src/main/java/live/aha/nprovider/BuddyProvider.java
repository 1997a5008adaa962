package live.aha.nprovider;

/**
 * Buddies, keyed by the hash of their id (BuddyPadContract).
 */
public class BuddyProvider extends NotesProvider {

    /**
     * Set per user by Tracking.initUserTables.
     */
    public static String tableName = "users";

    public BuddyProvider() {
        super("live.hala.provider.BuddyPad");
    }

    @Override
    String table(int authority) {
        return tableName;
    }
}
