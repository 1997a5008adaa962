package live.aha.nprovider;

/**
 * Phone-book numbers (MobileNumberPadContract).
 */
public class MobileNumberProvider extends NotesProvider {

    /**
     * Set per user by Tracking.initUserTables.
     */
    public static String mobileTable = "mobil";

    public MobileNumberProvider() {
        super("live.hala.provider.MobileNumberPad");
    }

    @Override
    String table(int authority) {
        return mobileTable;
    }
}
