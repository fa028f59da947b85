/*
 * Runs whole sync passes of ForegroundService against an AppDataServer on loopback. Each test
 * queues work through the plugin's submitOffline or startFileUpload, runs one pass, and then
 * checks two things: what the server kept in its folder, and what is left in the app's SQLite
 * tables. setUp must point norbevan.appdata.url at loopback before the server is built, because
 * the server binds to that URL's port. Some tests clear the started services just before the pass,
 * so that nextStartedService afterwards shows only what the pass itself asked Android to start.
 */
package com.norbevan.offlineservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.util.Base64;

import com.norbevan.appdata.AppDataServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sync pass, queued through the plugin and run against the app-data replacement. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
  /**
   * Every queued call carries this token, and the first test expects it back unchanged as the
   * Authorization header of a kept submission.
   */
  private static final String TOKEN = "Bearer sync-token";
  /**
   * The folder is new for each test, so submissions kept in one test never add to another test's
   * listFiles count.
   */
  @Rule public TemporaryFolder serverFolder = new TemporaryFolder();
  private AppDataServer server;
  private Application app;
  private NorbevanOfflineService plugin;

  @Before
  public void setUp() throws Exception {
    // This has to come before new AppDataServer, which reads the property to pick its port. The
    // property is set once per JVM, so every test's server binds the same port.
    Hosts.pointAppDataAtLoopback();
    server = new AppDataServer(serverFolder.getRoot());
    app = RuntimeEnvironment.getApplication();
    plugin = new NorbevanOfflineService();
    plugin.setContext(app);
  }

  @After
  public void tearDown() {
    // Stopping the server frees the shared port, so the next test's server can bind it.
    server.stop();
  }

  private void runSyncPass() throws InterruptedException {
    // Hosts.start creates the service and delivers one start command. The test then waits until
    // the service stops itself, and it fails if that takes more than 20 seconds.
    Hosts.awaitStopped(Hosts.start(ForegroundService.class), 20000);
  }

  private void submit(String payload) throws Exception {
    plugin.submitOffline(Hosts.submissionCall(payload, TOKEN));
  }

  /**
   * Returns the JSON the server wrote for one submission: its id, the request headers it recorded,
   * and the payload.
   */
  private JSONObject keptSubmission(String submissionId) throws Exception {
    File file = new File(serverFolder.getRoot(), "submissions/" + submissionId + ".json");
    return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
  }

  private byte[] queueFile(String fileName, int size) throws Exception {
    byte[] bytes = new byte[size];
    // Seeding with the size gives the same bytes on every run for a given size, so a failing
    // comparison can be repeated.
    new Random(size).nextBytes(bytes);
    // The file goes in getFilesDir under the queued name, and the upload test expects the pass to
    // delete it from there once it is sent.
    Files.write(new File(app.getFilesDir(), fileName).toPath(), bytes);
    queue(fileName);
    return bytes;
  }

  private void queue(String fileName) throws Exception {
    plugin.startFileUpload(Hosts.fileUploadCall("user1", fileName, "bin", TOKEN));
  }

  private static JSONObject post(String endpoint, JSONObject body) throws Exception {
    HttpURLConnection http = (HttpURLConnection)
        new URL(System.getProperty("norbevan.appdata.url") + endpoint).openConnection();
    http.setRequestMethod("POST");
    http.setDoOutput(true);
    try (OutputStream out = http.getOutputStream()) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(200, http.getResponseCode());
    return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
  }

  @Test
  public void sendsNewAndEditedSubmissionsToTheirEndpointsAndEmptiesTheQueue() throws Exception {
    // An empty submissionId is expected to go to createSubmission, which picks a fresh id. The
    // kept file's name is then the only way to learn that id.
    submit("{\"submissionId\":\"\",\"title\":\"first\"}");
    runSyncPass();
    File[] kept = new File(serverFolder.getRoot(), "submissions").listFiles();
    assertEquals(1, kept.length);
    // The server names the file after the id plus .json, so removing the suffix gives the id to
    // edit.
    String id = kept[0].getName().replace(".json", "");

    // Reusing the id is expected to reach editSubmission and overwrite the same file, while
    // "second" adds a new one. That makes two files in the end, not three.
    submit("{\"submissionId\":\"" + id + "\",\"title\":\"first, edited\"}");
    submit("{\"submissionId\":\"\",\"title\":\"second\"}");
    runSyncPass();

    assertEquals(2, new File(serverFolder.getRoot(), "submissions").listFiles().length);
    JSONObject edited = keptSubmission(id);
    assertEquals("first, edited", edited.getJSONObject("payload").getString("title"));
    assertEquals(TOKEN, edited.getJSONObject("headers").getString("Authorization"));
    assertEquals("MOBILE_OFFLINE_PLUGIN", edited.getJSONObject("headers").getString("platform"));
    assertEquals("Android", edited.getJSONObject("headers").getString("os"));
    // The queue should be empty only because both passes got a 200 for every row.
    assertTrue(Hosts.rows(app, "OFFLINE_SUBMISSIONS").isEmpty());
  }

  @Test
  public void keepsASubmissionThatTheServerRefusesWithNoBodyQueuedAndEndsThePass() throws Exception {
    // Stopping the real server frees the port, so a server that answers every request with 503 can
    // take its place at the same URL.
    server.stop();
    HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1",
        new URL(System.getProperty("norbevan.appdata.url")).getPort()), 0);
    refusing.createContext("/", exchange -> {
      // A length of -1 sends the 503 with no body at all.
      exchange.sendResponseHeaders(503, -1);
      exchange.close();
    });
    refusing.start();
    try {
      submit("{\"submissionId\":\"\",\"title\":\"refused\"}");
      // Drops the start requests made by submit, so the check below sees only the one made by the
      // pass.
      shadowOf(app).clearStartedServices();
      runSyncPass();
    } finally {
      // Stopping in finally frees the port even when the pass times out.
      refusing.stop(0);
    }

    assertEquals(1, Hosts.rows(app, "OFFLINE_SUBMISSIONS").size());
    // The pass is expected to end by asking for InternetWaitingService rather than retrying the
    // refused row itself.
    assertEquals(InternetWaitingService.class.getName(), Hosts.nextStartedService(app));
  }

  @Test
  public void uploadsAFileInChunksUnderItsS3KeyThenDeletesRowAndFile() throws Exception {
    // The name is the userId, an underscore, then the rest. The expected key is
    // user1/report_2.bin, so only that first underscore turns into a slash, and the one inside
    // report_2 stays.
    byte[] bytes = queueFile("user1_report_2.bin", 40000); // about 54000 Base64 characters
    runSyncPass();

    // The server writes the file only once the joined chunks reach the announced length, so an
    // exact match means every chunk arrived.
    assertArrayEquals(bytes, Files.readAllBytes(new File(serverFolder.getRoot(), "user1/report_2.bin").toPath()));
    assertTrue(Hosts.rows(app, "FILE_UPLOAD_META").isEmpty());
    assertFalse(new File(app.getFilesDir(), "user1_report_2.bin").exists());
  }

  @Test
  public void resumesAStartedUploadFromItsStoredSequence() throws Exception {
    // 80000 bytes encode to 106668 Base64 characters plus line breaks, so at 50000 characters a
    // chunk the file needs three chunks.
    byte[] bytes = queueFile("user1_resumed.bin", 80000);
    String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
    // Starts the upload by hand. fileSizeKbs is the full Base64 length, because the server
    // compares it with the length of the joined chunks.
    String uploadId = post("/v2/startS3Upload", new JSONObject().put("s3Key", "user1/resumed.bin")
        .put("fileSizeKbs", base64.length()).put("chunkSizeKbs", 50000).put("fileType", "bin"))
        .getString("uploadId");
    post("/v2/uploadS3FileSequence", new JSONObject().put("data", base64.substring(0, 50000))
        .put("uploadId", uploadId).put("sequence", 0));
    ContentValues progress = new ContentValues();
    progress.put("UPLOAD_ID", uploadId);
    progress.put("UPLOAD_SEQUENCE", 1);
    // With a null where clause every row is updated, and here that is only the one queued row. It
    // is left as a pass stopped after chunk 0 would leave it.
    new SqlHandler(app).getWritableDatabase().update("FILE_UPLOAD_META", progress, null, null);
    // Chunk 0 is already on the server: a pass that sent it again would send this changed byte.
    byte[] changed = bytes.clone();
    // Byte 0 feeds only the first Base64 characters, and those all fall in chunk 0.
    changed[0] ^= 1;
    Files.write(new File(app.getFilesDir(), "user1_resumed.bin").toPath(), changed);

    runSyncPass();

    // The server keeps chunks by sequence, so a resent chunk 0 would replace the held one. The
    // written file would then start with the changed byte.
    assertArrayEquals(bytes, Files.readAllBytes(new File(serverFolder.getRoot(), "user1/resumed.bin").toPath()));
    assertTrue(Hosts.rows(app, "FILE_UPLOAD_META").isEmpty());
  }

  @Test
  public void skipsAFileThatKeepsFailingOnceItsAttemptsPassTen() throws Exception {
    // No file is written under this name, so every attempt to read it fails.
    queue("user1_missing.bin");
    shadowOf(app).clearStartedServices();
    runSyncPass();

    List<ContentValues> rows = Hosts.rows(app, "FILE_UPLOAD_META");
    assertEquals(1, rows.size());
    // The pass is expected to keep retrying until the count reaches 11, one past ten, and to leave
    // the row queued rather than delete it.
    assertEquals(11, (int) rows.get(0).getAsInteger("UPLOAD_ATTEMPTS"));
    // The skipped file no longer counts as pending, so the pass ends without waiting for a network.
    assertNull(Hosts.nextStartedService(app));
  }
}
