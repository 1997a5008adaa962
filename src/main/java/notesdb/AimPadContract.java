/*
 * Holds the content URI for AimPad notes, plus BaseColumns' _id and _count names.
 */
package notesdb;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class AimPadContract implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://live.hala.provider.AimPad/notes");
}
