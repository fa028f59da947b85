/*
 * Names the table and columns for queued submissions and holds their CREATE statement, used by
 * SqlHandler; ForegroundService reads rows and deletes each one by the _ID key from BaseColumns.
 */
package com.norbevan.offlineservices;

import android.provider.BaseColumns;

class OfflineSubmissionContract {
    private OfflineSubmissionContract(){}
    static class OfflineSubmissionEntry implements BaseColumns{
        static final String TABLE_NAME = "OFFLINE_SUBMISSIONS";
        static final String COLUMN_PAYLOAD = "PAYLOAD";
    }

    // payload will contain all information required to make submission.
    static final String SQL_CREATE_TABLE = "CREATE TABLE "+ OfflineSubmissionEntry.TABLE_NAME+"("
            +OfflineSubmissionEntry._ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
            +OfflineSubmissionEntry.COLUMN_PAYLOAD+" TEXT"+")";
}
