package live.aha.nprovider;

/**
 * Call and match history (MatchHistoryPadContract), newest first unless the caller sorts.
 */
public class MatchHistoryProvider extends NotesProvider {

    /**
     * Set per user by Tracking.initUserTables.
     */
    public static String tableName = "match";

    public MatchHistoryProvider() {
        super("live.hala.provider.MatchHistoryPad");
    }

    @Override
    String table(int authority) {
        return tableName;
    }

    @Override
    String defaultOrder() {
        return "created DESC";
    }
}
