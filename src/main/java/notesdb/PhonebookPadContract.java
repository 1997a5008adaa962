/*
 * Holds the content URI for PhonebookPad notes, plus BaseColumns' _id and _count names.
 */
package notesdb;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class PhonebookPadContract implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://live.hala.provider.PhonebookPad/notes");
}
