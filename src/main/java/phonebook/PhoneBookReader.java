/*
 * Reads every column of the SIM contact provider's rows and keeps each row with a non-blank number
 * as a Contact with a trimmed number. Any exception from the query or the reads ends reading
 * without a report and returns the rows already collected. The cursor is closed on every path.
 */
package phonebook;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the contacts stored on the SIM card. A device without a SIM provider gives an empty list.
 */
public class PhoneBookReader {
    private static final Uri SIM_URI = Uri.parse("content://icc/adn");

    private final ContentResolver resolver;

    public PhoneBookReader(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public List getContacts() {
        final List<Contact> contacts = new ArrayList<>();
        Cursor c = null;
        try {
            // With a null projection every column comes back, so the indexes are looked up by name
            // below.
            c = resolver.query(SIM_URI, null, null, null, null);
            if (c == null) {
                return contacts;
            }
            final int nameIndex = c.getColumnIndex("name");
            final int numberIndex = c.getColumnIndex("number");
            // Without a number column no row can give a contact, so the list stays empty. A
            // missing name column only leaves names empty.
            if (numberIndex < 0) {
                return contacts;
            }
            while (c.moveToNext()) {
                final String number = c.getString(numberIndex);
                if (number != null && number.trim().length() > 0) {
                    // A name index of -1 must not reach getString, so the name falls back to "".
                    contacts.add(new Contact(nameIndex < 0 ? "" : c.getString(nameIndex), number.trim()));
                }
            }
        } catch (Exception e) {
            // no SIM provider on this device
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return contacts;
    }
}
