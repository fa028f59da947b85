package com.norbevan.offlineservices;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.getcapacitor.PluginCall;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** What the tests and the example do in the place of Android and of the host app. */
final class Hosts {
  private Hosts() {}

  /**
   * Points the setting norbevan.appdata.url at a free loopback port, once for the whole JVM, since
   * NorbevanAccessor reads it when it is loaded.
   */
  static synchronized void pointAppDataAtLoopback() throws IOException {
    if (System.getProperty("norbevan.appdata.url") == null) {
      // The socket is closed before the server binds, so the port is only known to be free at this
      // moment.
      try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
        System.setProperty("norbevan.appdata.url",
            "http://127.0.0.1:" + socket.getLocalPort() + "/appdata");
      }
    }
  }

  /** A startFileUpload call as the Capacitor host builds it from the call's options. */
  static PluginCall fileUploadCall(String userId, String fileName, String fileType, String token)
      throws JSONException {
    return new PluginCall(new JSONObject().put("userId", userId).put("fileName", fileName)
        .put("fileType", fileType).put("accessToken", token));
  }

  /** A submitOffline call as the Capacitor host builds it from the call's options. */
  static PluginCall submissionCall(String payload, String token) throws JSONException {
    return new PluginCall(new JSONObject().put("payload", payload).put("accessToken", token));
  }

  /** The class name of the next service that the code asked Android to start, or null. */
  static String nextStartedService(Application app) {
    Intent intent = shadowOf(app).getNextStartedService();
    // getNextStartedService removes the intent it returns, so each call consumes one request.
    return intent == null ? null : intent.getComponent().getClassName();
  }

  /** Creates and starts a service, as Android does for a started service. */
  static <T extends Service> T start(Class<T> serviceClass) {
    // Returns once onStartCommand does; work the service goes on with afterwards is left for
    // awaitStopped.
    return Robolectric.buildService(serviceClass).create().startCommand(0, 0).get();
  }

  /** Waits, within a bound, until the service has stopped itself. */
  static void awaitStopped(Service service, long timeoutMillis) throws InterruptedException {
    long deadline = System.currentTimeMillis() + timeoutMillis;
    // Polls every 20 ms; with a timeout of 0 it checks once, and a service still running fails the
    // assert.
    while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
      Thread.sleep(20);
    }
    assertTrue(service.getClass().getSimpleName() + " did not stop itself in time",
        shadowOf(service).isStoppedBySelf());
  }

  static List<ContentValues> rows(Context context, String table) {
    SqlHandler sqlHandler = new SqlHandler(context);
    SQLiteDatabase db = sqlHandler.getReadableDatabase();
    List<ContentValues> rows = new ArrayList<>();
    // In _id order, so tests can index the rows; an empty table gives an empty list.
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
