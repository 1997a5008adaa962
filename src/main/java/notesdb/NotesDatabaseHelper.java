/*
 * Creates and upgrades the app's single SQLite database. It holds the chat, buddy, recent, block,
 * phonebook, match history, mobile number and group tables, whose names come from the provider
 * classes. A synchronized lazy singleton means all callers share one helper and its connection.
 * onCreate builds the full current schema at once, while onUpgrade only adds what a newer version
 * introduced.
 */
package notesdb;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import live.aha.nprovider.BlockProvider;
import live.aha.nprovider.BuddyProvider;
import live.aha.nprovider.ChatProvider;
import live.aha.nprovider.MatchHistoryProvider;
import live.aha.nprovider.MobileNumberProvider;
import live.aha.nprovider.PhonebookProvider;
import live.aha.nprovider.RecentProvider;

import app.util.LogUtil;

public class NotesDatabaseHelper extends SQLiteOpenHelper {
    private static NotesDatabaseHelper instance;

    public static synchronized NotesDatabaseHelper getInstance(Context context) {
        // The lock keeps two threads from each building their own helper on first use.
        if (instance == null) {
            instance = new NotesDatabaseHelper(context);
        }
        return instance;
    }

    private NotesDatabaseHelper(Context context) {
        // The application context is used because the static instance outlives any activity. With
        // version 2, a device at version 1 goes through onUpgrade and a new install goes through
        // onCreate.
        super(context.getApplicationContext(), "aha.db", null, 2);
    }

    /**
     * Builds every table at the current version, so a new install never passes through onUpgrade;
     * a table added here for a new version must also be created in onUpgrade for existing
     * installs.
     */
    public void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + ChatProvider.tableName+
                " (_id INTEGER PRIMARY KEY,title INTEGER,note TEXT,created INTEGER,myself TINYINT,tm TEXT,ex TEXT);");
        db.execSQL("CREATE TABLE " + BuddyProvider.tableName + " (_id INTEGER PRIMARY KEY,hino TEXT,name TEXT,gender TINYINT,img TEXT,ls INTEGER,nn INTEGER,ut INTEGER,pt INTEGER,c TEXT,status TEXT);");
        createRecentTable(db);
        createBlockTable(db);
        createPhonebookTable(db);
        createMatchHistoryTable(db);
        createMobileNumberTable(db);
        createGroupTable(db);
    }

    public boolean tableExists(Context context, String tableName) {
        // Queries sqlite_master with the name as a bound argument; any row with that tbl_name
        // gives true.
        Cursor cursor = this.getReadableDatabase().rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }
    private void createRecentTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + RecentProvider.recentTable+
                " (_id INTEGER PRIMARY KEY,created INTEGER,myself TINYINT);");
    }
    private void createBlockTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + BlockProvider.tableName + " (_id INTEGER PRIMARY KEY,hino TEXT,img TEXT,name TEXT);");
    }
    private void createPhonebookTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + PhonebookProvider.phonebookTable+
                " (_id INTEGER PRIMARY KEY,created INTEGER,type TINYINT,dis INTEGER,lu INTEGER,ls INTEGER,ns INTEGER,txt TEXT);");
    }

    private void createMatchHistoryTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + MatchHistoryProvider.tableName + " (_id INTEGER PRIMARY KEY,hino TEXT,name TEXT,img TEXT,l TINYINT,gender TINYINT,r TINYINT,title TEXT,created INTEGER,type TINYINT,dur INTEGER,pl TEXT);");
    }
    private void createMobileNumberTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + MobileNumberProvider.mobileTable +
                " (_id INTEGER PRIMARY KEY,created INTEGER,nme TEXT,num TEXT,ns INTEGER,txt TEXT);");
        LogUtil.logInfo("DatabaseHelper","mob tab created");
    }
    private void createGroupTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + ChatProvider.groupTable +
                " (_id INTEGER PRIMARY KEY,title TEXT,note TEXT,myself TINYINT,created INTEGER,sender TEXT,mid INTEGER);");
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
        LogUtil.logInfo("DatabaseHelper","db created!!!");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the exact step from 1 to 2 is handled; any other pair of versions changes nothing,
        // so a later version needs its own branch.
        LogUtil.logDebug("DatabaseHelper", "Upgrading database from version " + oldVersion + " to " + newVersion);

        // Version 2 added the mobile number table
        if(newVersion == 2 && oldVersion == 1){
            createMobileNumberTable(db);
        }
    }
}
