/*
 * Holds the content URI for RecentPad notes, plus BaseColumns' _id and _count names.
 */
package notesdb;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class RecentPadContract implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://live.hala.provider.RecentPad/notes");
}
