package live.aha.nprovider;

/**
 * Chat messages: the one-to-one notes of AimPadContract, also listed per chat as
 * .../notes/title/&lt;hash of the buddy id&gt;, and the group messages of GroupPadContract. Rows
 * come in _id (arrival) order unless the caller sorts.
 */
public class ChatProvider extends NotesProvider {

    /**
     * Set per user by Tracking.initUserTables.
     */
    public static String tableName = "notes";
    public static String groupTable = "groups";

    public ChatProvider() {
        super("live.hala.provider.AimPad", "live.hala.provider.GroupPad");
    }

    @Override
    String table(int authority) {
        return (authority == 0) ? tableName : groupTable;
    }

    @Override
    boolean hasTitles(int authority) {
        return authority == 0;
    }

    @Override
    String defaultOrder() {
        return "_id ASC";
    }
}
