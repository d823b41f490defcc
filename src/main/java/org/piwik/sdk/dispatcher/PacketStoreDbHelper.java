/*
 * Opens the SQLite file "PacketStore.db" at schema version 1, holding one table whose rows are a
 * row id, an integer timestamp, a target URL and an optional JSON packet text. onCreate builds the
 * table, and any version change in either direction drops it and builds it again, so stored rows
 * are lost.
 */
package org.piwik.sdk.dispatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.piwik.sdk.dispatcher.PacketEntryContract.PacketEntry;

public class PacketStoreDbHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "PacketStore.db";
    private static final String TEXT_TYPE = " TEXT";
    private static final String LONG_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";
    /**
     * Because _ID is an INTEGER PRIMARY KEY, SQLite assigns each inserted row its id.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + PacketEntry.TABLE_NAME + " (" +
                    PacketEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    PacketEntry.COLUMN_NAME_TIMESTAMP + LONG_TYPE + COMMA_SEP +
                    PacketEntry.COLUMN_NAME_TARGETURL + TEXT_TYPE + COMMA_SEP +
                    PacketEntry.COLUMN_NAME_PACKET + TEXT_TYPE +
                    " )";
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + PacketEntry.TABLE_NAME;

    public PacketStoreDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //TODO implement smart update method instead drop & create
        db.execSQL(SQL_DELETE_ENTRIES);
        // The table must be recreated after the drop, or later inserts and queries would fail.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A lower stored version is handled like an upgrade, by the same drop and recreate.
        onUpgrade(db,oldVersion, newVersion);
    }
}
