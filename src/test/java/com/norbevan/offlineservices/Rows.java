package com.norbevan.offlineservices;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/** Reads every row of one of the plugin's tables, as the tests and the example check them. */
final class Rows {
  private Rows() {}

  static List<ContentValues> of(Context context, String table) {
    SqlHandler sqlHandler = new SqlHandler(context);
    SQLiteDatabase db = sqlHandler.getReadableDatabase();
    List<ContentValues> rows = new ArrayList<>();
    Cursor cursor = db.query(table, null, null, null, null, null, "_id");
    while (cursor.moveToNext()) {
      ContentValues row = new ContentValues();
      DatabaseUtils.cursorRowToContentValues(cursor, row);
      rows.add(row);
    }
    cursor.close();
    sqlHandler.close();
    return rows;
  }
}
