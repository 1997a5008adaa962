package live.aha.nprovider;

/**
 * Blocked users (hino, img, name).
 */
public class BlockProvider extends NotesProvider {

    /**
     * Set per user by Tracking.initUserTables.
     */
    public static String tableName = "block";

    public BlockProvider() {
        super("live.hala.provider.BlockPad");
    }

    @Override
    String table(int authority) {
        return tableName;
    }
}
