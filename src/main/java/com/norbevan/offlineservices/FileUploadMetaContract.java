/*
 * Defines the name and columns of the local SQLite table that holds one row of upload metadata per
 * file, plus the CREATE TABLE statement built from those names. The insert in the plugin class
 * writes its values under these same column constants, so a renamed column has to change only
 * here.
 */
package com.norbevan.offlineservices;

import android.provider.BaseColumns;

class FileUploadMetaContract {
  private FileUploadMetaContract() {

  }
  /**
   * Implementing BaseColumns supplies the _ID constant "_id", which matches the primary key column
   * in the create statement.
   */
  static class FileUploadMetaEntry implements BaseColumns {
    static final String TABLE_NAME = "FILE_UPLOAD_META";
    // FILE_UPLOAD_META(_id INTEGER PRIMARY KEY, FILE_NAME TEXT UNIQUE, USER_ID
    // TEXT, UPLOAD_ID TEXT, UPLOAD_SEQUENCE TEXT, FILE_TYPE TEXT,
    // UPLOAD_ATTEMPTS INTEGER)
    static final String COLUMN_FILE_NAME = "FILE_NAME";
    static final String COLUMN_USER_ID = "USER_ID";
    static final String COLUMN_UPLOAD_ID = "UPLOAD_ID";
    static final String COLUMN_UPLOAD_SEQUENCE = "UPLOAD_SEQUENCE";
    static final String COLUMN_FILE_TYPE = "FILE_TYPE";
    static final String COLUMN_UPLOAD_ATTEMPTS = "UPLOAD_ATTEMPTS";

  }

  /**
   * FILE_NAME is UNIQUE, so inserting a second row with the same file name fails and the insert
   * returns -1.
   */
  static final String SQL_CREATE_TABLE =
      "CREATE TABLE " + FileUploadMetaEntry.TABLE_NAME + "" +
          "(_id INTEGER PRIMARY KEY," +
          FileUploadMetaEntry.COLUMN_FILE_NAME + " TEXT UNIQUE," +
          FileUploadMetaEntry.COLUMN_USER_ID + " TEXT," +
          FileUploadMetaEntry.COLUMN_UPLOAD_ID + " TEXT," +
          FileUploadMetaEntry.COLUMN_UPLOAD_SEQUENCE + " TEXT," +
          FileUploadMetaEntry.COLUMN_FILE_TYPE + " TEXT," +
          FileUploadMetaEntry.COLUMN_UPLOAD_ATTEMPTS + " INTEGER" + ")";

}
