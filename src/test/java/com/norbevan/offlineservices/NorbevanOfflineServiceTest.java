/*
 * Calls the plugin's startFileUpload and submitOffline with PluginCall objects built as the host
 * builds them. It then checks the call's outcome, the start request for ForegroundService, the
 * static ACCESS_TOKEN and the rows written. No server runs, and ForegroundService is only asked
 * for, never created, so the queued rows stay in place to be read.
 */
package com.norbevan.offlineservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import com.getcapacitor.PluginCall;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The two plugin calls, made as the Capacitor host makes them. */
@RunWith(RobolectricTestRunner.class)
public class NorbevanOfflineServiceTest {
  private Application app;
  private NorbevanOfflineService plugin;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    plugin = new NorbevanOfflineService();
    plugin.setContext(app);
  }

  private void assertForegroundServiceAskedFor() {
    // nextStartedService takes the request off the list, so checking after each call proves that
    // each call made its own request.
    assertEquals(ForegroundService.class.getName(), Hosts.nextStartedService(app));
  }

  private static PluginCall fileCall(String fileName) throws Exception {
    return Hosts.fileUploadCall("user1", fileName, "pdf", "token-1");
  }

  @Test
  public void startFileUploadQueuesEachFileOnceAndStartsTheSyncService() throws Exception {
    for (String fileName : new String[] {"user1_a.pdf", "user1_b.png"}) {
      PluginCall call = fileCall(fileName);
      plugin.startFileUpload(call);
      assertTrue(call.isResolved());
      assertForegroundServiceAskedFor();
    }
    // ACCESS_TOKEN is static, so each call is expected to overwrite it with its own token.
    assertEquals("token-1", ForegroundService.ACCESS_TOKEN);

    PluginCall again = fileCall("user1_a.pdf");
    plugin.startFileUpload(again);
    // Queuing the same file name again is expected to be rejected with ERROR_INSERTING_TO_DB, and
    // the table still holds only two rows.
    assertFalse(again.isResolved());
    assertEquals(Constants.ERROR_INSERTING_TO_DB, again.getErrorMessage());

    // Hosts.rows orders by _id, so index 0 and index 1 follow the order of insertion.
    List<ContentValues> rows = Hosts.rows(app, "FILE_UPLOAD_META");
    assertEquals(2, rows.size());
    assertEquals("user1_a.pdf", rows.get(0).getAsString("FILE_NAME"));
    assertEquals("user1_b.png", rows.get(1).getAsString("FILE_NAME"));
    for (ContentValues row : rows) {
      assertEquals("user1", row.getAsString("USER_ID"));
      assertEquals(0, (int) row.getAsInteger("UPLOAD_ATTEMPTS"));
      assertEquals(0, (int) row.getAsInteger("UPLOAD_SEQUENCE"));
      // A newly queued file has no server upload yet, so it has no id, sequence 0 and no attempts.
      assertNull(row.getAsString("UPLOAD_ID"));
    }
  }

  @Test
  public void submitOfflineQueuesThePayloadAndStartsTheSyncService() throws Exception {
    String payload = "{\"submissionId\":\"\",\"answers\":[1,2]}";
    PluginCall call = Hosts.submissionCall(payload, "token-2");
    plugin.submitOffline(call);

    assertTrue(call.isResolved());
    assertForegroundServiceAskedFor();
    assertEquals("token-2", ForegroundService.ACCESS_TOKEN);
    List<ContentValues> rows = Hosts.rows(app, "OFFLINE_SUBMISSIONS");
    assertEquals(1, rows.size());
    // The payload is expected to be stored as the exact string passed in, not reparsed.
    assertEquals(payload, rows.get(0).getAsString("PAYLOAD"));
  }
}
