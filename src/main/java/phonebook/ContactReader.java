/*
 * Queries the contacts provider's phone table for display name and number, sorted by name, and
 * turns each row with a non-blank number into a Contact. Instances come only from the static
 * factory, and each getContacts call runs a new query into a new list.
 */
package phonebook;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone numbers of the device's contacts, one Contact per number. Needs READ_CONTACTS.
 */
public class ContactReader {
    private final ContentResolver resolver;

    private ContactReader(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public static ContactReader from(ContentResolver resolver) {
        return new ContactReader(resolver);
    }

    public List getContacts() {
        final List<Contact> contacts = new ArrayList<>();
        // The projection order fixes the column indexes read below: 0 is the display name and 1
        // the number.
        final Cursor c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        // The query may return a null cursor, and that case gives an empty list instead of an
        // error.
        if (c == null) {
            return contacts;
        }
        try {
            while (c.moveToNext()) {
                final String number = c.getString(1);
                // Null or all-whitespace numbers are skipped, and " 555 " is stored as "555". A
                // null name still gives a Contact, because Contact turns it into "".
                if (number != null && number.trim().length() > 0) {
                    contacts.add(new Contact(c.getString(0), number.trim()));
                }
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            c.close();
        }
        return contacts;
    }
}
