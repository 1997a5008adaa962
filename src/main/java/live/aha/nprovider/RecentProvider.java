package live.aha.nprovider;

/**
 * Recent chats (RecentPadContract), keyed by the chat id; newest first unless the caller sorts.
 */
public class RecentProvider extends NotesProvider {

    /**
     * Set per user by Tracking.initUserTables.
     */
    public static String recentTable = "recents";

    public RecentProvider() {
        super("live.hala.provider.RecentPad");
    }

    @Override
    String table(int authority) {
        return recentTable;
    }

    @Override
    String defaultOrder() {
        return "created DESC";
    }
}
