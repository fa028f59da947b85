/*
 * Capacitor plugin with two methods callable from the web layer. startFileUpload stores file
 * metadata in local SQLite, and submitOffline stores a submission payload. After a successful
 * insert, both check for a running ForegroundService or InternetWaitingService and start
 * ForegroundService with the call's access token if neither is found. The call resolves once the
 * row is stored and the start is requested, not when the upload or submission finishes. Each
 * insert opens and closes its own SqlHandler and database.
 */
package com.norbevan.offlineservices;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@NativePlugin
public class NorbevanOfflineService extends Plugin {
  private static final String TAG = "ACME_OFFILE_SERVICE";

  // This is called by the plugin to for when file has to be uplaoded offline
  @PluginMethod
  public void startFileUpload(PluginCall call) {
    String userId = call.getString("userId");
    String fileName = call.getString("fileName");
    String fileType = call.getString("fileType");
    String accessToken = call.getString("accessToken");
    // First we save the file metadata in the Sql Lite
    if (!insertToSql(userId, fileName, fileType)) {
      call.error(Constants.ERROR_INSERTING_TO_DB);
      return;
    }
    Log.d(TAG, "startFileUpload: File uplaod metadata stored " + userId + " " + fileName);
    // Since this call is to upload a file started in this case
    // We have to start the Foreground Service as soon as this call is active
    if (isNorbevanServiceRunning()) {
      Log.d(TAG, "startFileUpload: Acme service is already running");
    } else {
      Log.d(TAG, "startFileUpload: Starting acme foreground service");
      Intent norbevanServiceIntent = new Intent(getContext(),
          ForegroundService.class);
      // The static token is set before startService so it is in place when the service starts; if
      // a service is already running, the token from this call is not passed on.
      ForegroundService.ACCESS_TOKEN = accessToken;
      getContext().startService(norbevanServiceIntent);
    }
    // So basicallu file upload is started
    call.success();
  }

  @PluginMethod
  public void submitOffline(PluginCall call) {
    String payload = call.getString("payload");
    Log.d(TAG, "submitOffline: " + payload);
    String accessToken = call.getString("accessToken");
    if (!insertOfflineSubmissionToSql(payload)) {
      Log.d(TAG, "submitOffline: Failed to save payload" + payload);
      call.error("Failed to save payload in local sql");
      return;
    }
    if (isNorbevanServiceRunning()) {
      Log.d(TAG, "submitOffline: Acme Service is already running");
    } else {
      Log.d(TAG, "submitOffline: Starting acme foreground service");
      Intent norbevanServiceIntent = new Intent(getContext(),
          ForegroundService.class);
      ForegroundService.ACCESS_TOKEN = accessToken;
      // Same start rule as startFileUpload, with the same token handling.
      getContext().startService(norbevanServiceIntent);
    }
    call.success();
  }

  /**
   * A new row starts with zero attempts, sequence 0 and a null upload id; the result is true only
   * when insert returns a row id.
   */
  private boolean insertToSql(String userId, String fileName, String
      fileType) {
    SqlHandler sqlHandler
        = new SqlHandler(getContext());
    SQLiteDatabase db = sqlHandler.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(
        FileUploadMetaContract.FileUploadMetaEntry.COLUMN_FILE_NAME, fileName);
    values.put(
        FileUploadMetaContract.FileUploadMetaEntry.COLUMN_UPLOAD_ATTEMPTS, 0);
    values.put(
        FileUploadMetaContract.FileUploadMetaEntry.COLUMN_UPLOAD_SEQUENCE, 0);
    values.put(
        FileUploadMetaContract.FileUploadMetaEntry.COLUMN_USER_ID, userId);
    values.put(
        FileUploadMetaContract.FileUploadMetaEntry.COLUMN_FILE_TYPE,
        fileType);
    values.put(
        FileUploadMetaContract.FileUploadMetaEntry.COLUMN_UPLOAD_ID, (String) null);
    // insert returns -1 instead of throwing when the row is rejected, for example by the FILE_NAME
    // unique constraint.
    long newRowId =
        db.insert(FileUploadMetaContract.FileUploadMetaEntry.TABLE_NAME,
            null
            , values);
    sqlHandler.close();
    db.close();
    if (newRowId != -1) {
      return true;
    }
    return false;
  }

  /**
   * Stores the raw payload string in the PAYLOAD column; success is decided by the same -1 check
   * as the metadata insert.
   */
  private boolean insertOfflineSubmissionToSql(String payload) {
    SqlHandler sqlHandler
        = new SqlHandler(getContext());
    SQLiteDatabase db = sqlHandler.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("PAYLOAD", payload);
    values.put("_id", (String) null);
    long newRowId = db.insert("OFFLINE_SUBMISSIONS", null, values);
    sqlHandler.close();
    db.close();
    if (newRowId != -1) {
      return true;
    }
    return false;
  }

  /**
   * Returns true at the first match, and a running InternetWaitingService counts as running, so in
   * that case ForegroundService is not started.
   */
  private boolean isNorbevanServiceRunning() {
    ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (ForegroundService.class.getName().equals(service.service.getClassName()) || InternetWaitingService.class.getName().equals(service.service.getClassName())) {
        // Service is already running handing of saving file upload meta to that
        return true;
      }
    }
    return false;
  }
}
