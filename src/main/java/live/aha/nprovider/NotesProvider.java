package live.aha.nprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import notesdb.NotesDatabaseHelper;

/**
 * Common body of the providers over the tables of NotesDatabaseHelper. Each authority answers
 * content://&lt;authority&gt;/notes (all rows) and /notes/&lt;_id&gt; (one row); ChatProvider also
 * answers /notes/title/&lt;title&gt; (one chat). The table is looked up on every call, because
 * Tracking.initUserTables switches the static table names when another user logs in. Selections
 * and sort orders are passed to SQLite as given; the sort order may carry "limit ... offset ...".
 */
abstract class NotesProvider extends ContentProvider {

    static final int ALL = 0;
    static final int ROW = 1;
    static final int TITLE = 2;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Registers the paths of one authority. Match codes are index * 3 + ALL, ROW or TITLE.
     */
    NotesProvider(String... authorities) {
        for (int i = 0; i < authorities.length; i++) {
            matcher.addURI(authorities[i], "notes/title/*", i * 3 + TITLE);
            matcher.addURI(authorities[i], "notes", i * 3 + ALL);
            matcher.addURI(authorities[i], "notes/*", i * 3 + ROW);
        }
    }

    /**
     * The current table for the authority with the given index.
     */
    abstract String table(int authority);

    /**
     * Whether the authority with the given index has /notes/title/&lt;title&gt; URIs.
     */
    boolean hasTitles(int authority) {
        return false;
    }

    /**
     * The order of a query that gives none.
     */
    String defaultOrder() {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private SQLiteDatabase db() {
        return NotesDatabaseHelper.getInstance(getContext()).getWritableDatabase();
    }

    private int match(Uri uri) {
        final int code = matcher.match(uri);
        if (code < 0 || (code % 3 == TITLE && !hasTitles(code / 3))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /**
     * The caller's selection, narrowed to the row or title of the URI. The URI's value goes in
     * as the last parameter.
     */
    private static String where(int code, String selection) {
        final String column = (code % 3 == ROW) ? "_id" : (code % 3 == TITLE) ? "title" : null;
        if (column == null) {
            return selection;
        }
        return (selection == null || selection.length() == 0) ? column + "=?"
                : "(" + selection + ") AND " + column + "=?";
    }

    private static String[] whereArgs(int code, Uri uri, String[] selectionArgs) {
        if (code % 3 == ALL) {
            return selectionArgs;
        }
        final int n = (selectionArgs == null) ? 0 : selectionArgs.length;
        final String[] args = new String[n + 1];
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 0, n);
        }
        args[n] = uri.getLastPathSegment();
        return args;
    }

    /**
     * Every change is announced on .../notes, where every cursor of this provider listens.
     */
    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(notes(uri), null);
    }

    private static Uri notes(Uri uri) {
        return new Uri.Builder().scheme("content").authority(uri.getAuthority()).appendPath("notes").build();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int code = match(uri);
        final Cursor c = db().query(table(code / 3), projection, where(code, selection),
                whereArgs(code, uri, selectionArgs), null, null, (sortOrder == null) ? defaultOrder() : sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), notes(uri));
        return c;
    }

    @Override
    public String getType(Uri uri) {
        final int code = match(uri);
        return ((code % 3 == ROW) ? "vnd.android.cursor.item/vnd." : "vnd.android.cursor.dir/vnd.")
                + uri.getAuthority() + ".notes";
    }

    /**
     * Returns .../notes/&lt;rowid&gt;, or null when the row could not be written (for example an
     * _id that is already taken).
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int code = match(uri);
        final long rowId = db().insert(table(code / 3), null, values);
        if (rowId == -1) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(
                new Uri.Builder().scheme("content").authority(uri.getAuthority()).appendPath("notes").build(), rowId);
    }

    /**
     * All rows go in one transaction; the count is of the rows actually written.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final int code = match(uri);
        final SQLiteDatabase db = db();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                if (db.insert(table(code / 3), null, v) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int code = match(uri);
        final int count = db().update(table(code / 3), values, where(code, selection),
                whereArgs(code, uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int code = match(uri);
        final int count = db().delete(table(code / 3), where(code, selection),
                whereArgs(code, uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }
}
