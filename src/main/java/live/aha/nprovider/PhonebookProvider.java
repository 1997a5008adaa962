package live.aha.nprovider;

/**
 * Friends list rows (PhonebookPadContract).
 */
public class PhonebookProvider extends NotesProvider {

    /**
     * Set per user by Tracking.initUserTables.
     */
    public static String phonebookTable = "phonebook";

    public PhonebookProvider() {
        super("live.hala.provider.PhonebookPad");
    }

    @Override
    String table(int authority) {
        return phonebookTable;
    }
}
