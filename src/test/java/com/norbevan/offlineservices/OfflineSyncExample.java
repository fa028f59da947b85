/*
 * Runs the plugin once, end to end, from system properties. example.files lists files to copy into
 * the app's files directory and queue for upload. example.payloads names a file with one
 * submission per line. example.userId and example.token go with every call, and example.out is the
 * folder where the server keeps what it receives. After queueing, a loop creates each requested
 * service and waits for it to stop itself, until no request remains. It then prints the rows still
 * queued.
 */
package com.norbevan.offlineservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;

import com.getcapacitor.PluginCall;
import com.norbevan.appdata.AppDataServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host app and Android for one run of the plugin; see the README for its inputs. Run on
 * its own with mvn test -Dtest=OfflineSyncExample.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSyncExample {
  @Test
  public void run() throws Exception {
    String userId = System.getProperty("example.userId");
    String token = System.getProperty("example.token");
    Hosts.pointAppDataAtLoopback();
    AppDataServer server = new AppDataServer(new File(System.getProperty("example.out")));
    Application app = RuntimeEnvironment.getApplication();
    NorbevanOfflineService plugin = new NorbevanOfflineService();
    plugin.setContext(app);

    // The default "" splits into one blank entry, which is skipped, so leaving the property unset
    // queues no files.
    for (String path : System.getProperty("example.files", "").split(",")) {
      if (path.isBlank()) {
        continue;
      }
      File file = new File(path.trim());
      Files.copy(file.toPath(), new File(app.getFilesDir(), file.getName()).toPath(),
          StandardCopyOption.REPLACE_EXISTING);
      // The type is the text after the last dot. A name with no dot gives lastIndexOf -1, so the
      // type is the whole name.
      String fileType = file.getName().substring(file.getName().lastIndexOf('.') + 1);
      PluginCall call = Hosts.fileUploadCall(userId, file.getName(), fileType, token);
      plugin.startFileUpload(call);
      printOutcome("startFileUpload " + file.getName(), call);
    }
    String payloads = System.getProperty("example.payloads");
    if (payloads != null) {
      for (String payload : Files.readAllLines(new File(payloads).toPath(), StandardCharsets.UTF_8)) {
        if (payload.isBlank()) {
          continue;
        }
        PluginCall call = Hosts.submissionCall(payload, token);
        plugin.submitOffline(call);
        printOutcome("submitOffline " + payload, call);
      }
    }

    // As Android does: create each service asked for (once, however often it was asked for while
    // it was not running), until none is asked for.
    long deadline = System.currentTimeMillis() + 300000;
    while (shadowOf(app).peekNextStartedService() != null) {
      Set<String> asked = new LinkedHashSet<>();
      // Takes every pending request off the list. The LinkedHashSet keeps the order of first
      // request and drops repeats, so two ForegroundService requests from two queue calls start it
      // only once.
      for (String className; (className = Hosts.nextStartedService(app)) != null; ) {
        asked.add(className);
      }
      for (String className : asked) {
        System.out.println("Android: creating " + className);
        // Each service gets what is left of the shared five-minute deadline. max keeps the wait
        // from going negative, so a late service is checked once and fails at once.
        Hosts.awaitStopped(Hosts.start(Class.forName(className).asSubclass(Service.class)),
            Math.max(0, deadline - System.currentTimeMillis()));
      }
    }
    // The server stops only after the loop, because the services need it while they run.
    server.stop();

    for (String table : new String[] {"OFFLINE_SUBMISSIONS", "FILE_UPLOAD_META"}) {
      System.out.println("Rows left in " + table + ": " + Hosts.rows(app, table));
    }
  }

  private static void printOutcome(String what, PluginCall call) {
    System.out.println(what + ": "
        + (call.isResolved() ? "resolved" : "rejected with " + call.getErrorMessage()));
  }
}
