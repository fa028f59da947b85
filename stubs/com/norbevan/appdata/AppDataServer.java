// Stands in for the app-data web service (the maker's server, which can't be had here): a small
// working replacement on 127.0.0.1, at the URL of the setting norbevan.appdata.url, that keeps what
// it receives in a folder.
package com.norbevan.appdata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDataServer {
  private static final String[] DEVICE_HEADERS =
      {"Authorization", "device", "browser", "browserVersion", "os", "platform", "osVersion"};

  private final HttpServer server;
  private final File folder;
  private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

  /** One started upload: its key, its announced size in Base64 characters and the chunks held. */
  private static class Upload {
    String s3Key;
    int size;
    final TreeMap<Integer, String> chunks = new TreeMap<>();
  }

  private interface Endpoint {
    JSONObject answer(JSONObject body, HttpExchange exchange) throws IOException, JSONException;
  }

  /** Thrown for an upload or submission id that the server does not hold. */
  private static class NotFound extends IOException {
    NotFound(String message) {
      super(message);
    }
  }

  /** Starts serving at the base URL that the setting norbevan.appdata.url names. */
  public AppDataServer(File folder) throws IOException {
    this.folder = folder;
    URL base = new URL(System.getProperty("norbevan.appdata.url"));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
    server.createContext(base.getPath() + "/v2/startS3Upload", handler(this::startUpload));
    server.createContext(base.getPath() + "/v2/uploadS3FileSequence", handler(this::uploadChunk));
    server.createContext(base.getPath() + "/v2/createSubmission", handler(this::createSubmission));
    server.createContext(base.getPath() + "/v2/editSubmission", handler(this::editSubmission));
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private JSONObject startUpload(JSONObject body, HttpExchange exchange) throws JSONException {
    Upload upload = new Upload();
    upload.s3Key = body.getString("s3Key");
    upload.size = body.getInt("fileSizeKbs");
    String uploadId = UUID.randomUUID().toString();
    uploads.put(uploadId, upload);
    System.out.println("app-data: started upload " + uploadId + " for " + upload.s3Key);
    return new JSONObject().put("uploadId", uploadId);
  }

  private JSONObject uploadChunk(JSONObject body, HttpExchange exchange)
      throws IOException, JSONException {
    String uploadId = body.getString("uploadId");
    Upload upload = uploads.get(uploadId);
    if (upload == null) {
      throw new NotFound("unknown uploadId " + uploadId);
    }
    int sequence = body.getInt("sequence");
    upload.chunks.put(sequence, body.getString("data"));
    System.out.println("app-data: kept chunk " + sequence + " of " + upload.s3Key);
    StringBuilder joined = new StringBuilder();
    upload.chunks.values().forEach(joined::append);
    if (joined.length() == upload.size) {
      File file = new File(folder, upload.s3Key);
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), Base64.getMimeDecoder().decode(joined.toString()));
      System.out.println("app-data: kept file " + file);
    }
    return new JSONObject().put("uploadId", uploadId).put("sequence", sequence);
  }

  private JSONObject createSubmission(JSONObject payload, HttpExchange exchange)
      throws IOException, JSONException {
    return keepSubmission(UUID.randomUUID().toString(), payload, exchange);
  }

  private JSONObject editSubmission(JSONObject payload, HttpExchange exchange)
      throws IOException, JSONException {
    String submissionId = payload.getString("submissionId");
    if (!submissionFile(submissionId).exists()) {
      throw new NotFound("unknown submissionId " + submissionId);
    }
    return keepSubmission(submissionId, payload, exchange);
  }

  private File submissionFile(String submissionId) {
    return new File(new File(folder, "submissions"), submissionId + ".json");
  }

  private JSONObject keepSubmission(String submissionId, JSONObject payload, HttpExchange exchange)
      throws IOException, JSONException {
    JSONObject headers = new JSONObject();
    for (String name : DEVICE_HEADERS) {
      headers.put(name, exchange.getRequestHeaders().getFirst(name));
    }
    JSONObject kept = new JSONObject().put("submissionId", submissionId)
        .put("headers", headers).put("payload", payload);
    File file = submissionFile(submissionId);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), kept.toString(2).getBytes(StandardCharsets.UTF_8));
    System.out.println("app-data: kept submission " + submissionId + " in " + file);
    return new JSONObject().put("submissionId", submissionId);
  }

  private static HttpHandler handler(Endpoint endpoint) {
    return exchange -> {
      int status = 200;
      JSONObject answer;
      try {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        answer = endpoint.answer(new JSONObject(body), exchange);
      } catch (NotFound e) {
        status = 404;
        answer = message(e);
      } catch (IOException | JSONException e) {
        status = 400;
        answer = message(e);
      }
      byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    };
  }

  private static JSONObject message(Exception e) {
    return new JSONObject(Collections.singletonMap("message", String.valueOf(e.getMessage())));
  }
}
