/*
 * Opens the app's SQLite database at schema version 1 and creates the upload-metadata and
 * submission tables when the database is first created.
 */
package com.norbevan.offlineservices;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqlHandler extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Norbevan.db";

    SqlHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(FileUploadMetaContract.SQL_CREATE_TABLE);
        db.execSQL(OfflineSubmissionContract.SQL_CREATE_TABLE);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The default onDowngrade throws; routing it to onUpgrade, which changes nothing, lets a
        // lower version still open the database.
        onUpgrade(db,oldVersion,newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
