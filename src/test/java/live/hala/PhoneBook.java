package live.hala;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's phone book, one of the host's parts (StandInRunner), so the tests' and the
 * launcher's: ContactsContract's phones (name and number), answered as a device does, with the
 * people a test or the launcher's contacts: step puts in it.
 */
public class PhoneBook extends ContentProvider {
    private static final List<String[]> people = new ArrayList<>();

    /** An empty phone book in place of the contacts provider, before each test and run. */
    static void install() {
        people.clear();
        Robolectric.buildContentProvider(PhoneBook.class).create(Phone.CONTENT_URI.getAuthority());
    }

    /** Adds NAME=NUMBER entries separated by ",", e.g. "Carol=(202) 555-0702,Dave=2025550799". */
    public static void add(String entries) {
        for (String entry : entries.split(",")) {
            int eq = entry.indexOf('=');
            if (eq < 0) throw new IllegalArgumentException("NAME=NUMBER: " + entry);
            people.add(new String[] {entry.substring(0, eq).trim(), entry.substring(eq + 1).trim()});
        }
    }

    @Override public boolean onCreate() { return true; }

    /** The phones' rows with the asked columns (name, number), by name when an order is asked. */
    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
        if (!uri.getPath().equals(Phone.CONTENT_URI.getPath())) return null;
        List<String[]> rows = new ArrayList<>(people);
        if (order != null) rows.sort(Comparator.comparing(p -> p[0]));
        MatrixCursor c = new MatrixCursor(projection);
        for (String[] p : rows) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = projection[i].equals(Phone.DISPLAY_NAME) ? p[0] : projection[i].equals(Phone.NUMBER) ? p[1] : null;
            }
            c.addRow(row);
        }
        return c;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
}
