/*
 * Sends three kinds of POST request to an app data service: start a chunked file upload, send one
 * chunk, and create or edit a submission. Each method returns at once and does its work on a new
 * thread: it builds the URL from the base plus a path, writes a body, reads the whole response
 * into one string and hands that string to either the success or the error function. Statuses of
 * 400 and above, and any IO or JSON exception, go to the error function. Both functions run on
 * that worker thread, not on the caller's thread.
 */
package com.norbevan.offlineservices;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.arch.core.util.Function;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

class NorbevanAccessor {
  private static final String TAG = "Acme Accessor : ";
  /**
   * The base comes from the system property norbevan.appdata.url when it is set, otherwise from
   * the default; each path below starts with a slash and is appended directly, so a base ending in
   * a slash would produce a double slash.
   */
  private static final String NORBEVAN_APP_DATA_SERVICE_BASE_URL =
      System.getProperty("norbevan.appdata.url", "https://api.acme.example/appdata");

  private static final String NORBEVAN_APP_DATA_SERVICE_URL_START_S3_UPLOAD =
      "/v2/startS3Upload";
  private static final String NORBEVAN_APP_DATA_SERVICE_URL_UPLOAD_CHUNK =
      "/v2/uploadS3FileSequence";
  private static final String NORBEVAN_APP_DATA_SERVICE_SAVE_SUBMISSION =
      "/v2/createSubmission";
  private static final String NORBEVAN_APP_DATA_SERVICE_EDIT_SUBMISSION =
      "/v2/editSubmission";

  /**
   * Sends the file sizes exactly as given, with no check on them, and sets no timeouts, so the
   * connection's defaults apply.
   */
  void startFileUpload(String fileName, int fileSizeKbs, int chunkSizeKbs, String fileType, String accessToken, Function<String, String> callback, Function<String, String> error) {
    // Only the first underscore becomes a slash: "user1_photo_2.jpg" becomes "user1/photo_2.jpg",
    // and a name with no underscore is sent unchanged.
    String s3Key = fileName.replaceFirst("_", "/");
    new Thread(new Runnable() {
      @Override
      public void run() {
        HttpURLConnection http = null;
        try {
          URL url =
              new URL(NORBEVAN_APP_DATA_SERVICE_BASE_URL +
                  NORBEVAN_APP_DATA_SERVICE_URL_START_S3_UPLOAD);

          http = (HttpURLConnection) url.openConnection();
          http.setRequestMethod("POST");
          http.setRequestProperty("Content-Type",
              "application/json; utf-8");
          http.setRequestProperty("Authorization", accessToken);
          // Output must be enabled before getOutputStream, otherwise the body cannot be written.
          http.setDoOutput(true);

          JSONObject body = new JSONObject();
          body.put("s3Key", s3Key);
          body.put("fileSizeKbs", fileSizeKbs);
          body.put("chunkSizeKbs", chunkSizeKbs);
          body.put("fileType", fileType);

          OutputStream os = http.getOutputStream();
          byte[] input = body.toString().getBytes(StandardCharsets.UTF_8);
          os.write(input, 0, input.length);
          BufferedReader br = null;
          StringBuilder response = new StringBuilder();
          // getResponseCode sends the request and waits for the status, so it has to come after
          // the body is written.
          int httpResponseCode = http.getResponseCode();
          // A status of 400 or more is read from the error stream, because getInputStream throws
          // on those codes and the server's message would be lost. Without an error body that
          // stream is null, and the exception from getInputStream is reported instead.
          if (httpResponseCode >= 400 && http.getErrorStream() != null) {
            br = new BufferedReader(
                new InputStreamReader(http.getErrorStream(),
                    StandardCharsets.UTF_8));
          } else {
            br = new BufferedReader(
                new InputStreamReader(http.getInputStream(),
                    StandardCharsets.UTF_8));
          }

          String responseLine = null;
          // Lines are trimmed and joined with no separator, so a body of "{", "  \"id\": 1", "}"
          // arrives as {"id": 1}.
          while ((responseLine = br.readLine()) != null) {
            response.append(responseLine.trim());
          }
          Log.d(TAG, "run: Response from server for startS3Uplaod " + response.toString());
          // The status alone decides which function is called, so an error body that is read is
          // delivered through error, not callback.
          if (httpResponseCode >= 400) {
            error.apply(response.toString());
          } else {
            callback.apply(response.toString());
          }
        } catch (IOException | JSONException e) {
          e.printStackTrace();
          error.apply(e.toString());
        } finally {
          // Runs on every path; http is still null only when building the URL or opening the
          // connection threw first.
          if (http != null) {
            http.disconnect();
          }
        }
      }
    }).start();

  }

  /**
   * Sends chunk, uploadId and sequence as given and keeps no record of which sequences have been
   * sent, so the caller decides their order and any retries.
   */
  void uploadChunk(String chunk, String uploadId, int sequence, String accessToken,
                   Function<String, String> callback, Function<String, String> error) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        HttpURLConnection http = null;
        try {
          URL url =
              new URL(NORBEVAN_APP_DATA_SERVICE_BASE_URL +
                  NORBEVAN_APP_DATA_SERVICE_URL_UPLOAD_CHUNK);
          http = (HttpURLConnection) url.openConnection();
          http.setRequestProperty("Authorization", accessToken);
          http.setRequestMethod("POST");
          // 60 seconds timeout
          http.setConnectTimeout(60000);
          // The connect limit and the read limit apply separately, so one call can wait longer
          // than 60 seconds in total; when either is exceeded, an IOException is thrown and passed
          // to error.
          http.setReadTimeout(60000);
          http.setRequestProperty("Content-Type",
              "application/json; utf-8");
          http.setDoOutput(true);
          JSONObject body = new JSONObject();
          body.put("data", chunk);
          body.put("uploadId", uploadId);
          body.put("sequence", sequence);

          OutputStream os = http.getOutputStream();
          byte[] input = body.toString().getBytes(StandardCharsets.UTF_8);
          os.write(input, 0, input.length);

          BufferedReader br = null;
          int httpResponseCode = http.getResponseCode();
          if (httpResponseCode >= 400 && http.getErrorStream() != null) {
            br = new BufferedReader(
                new InputStreamReader(http.getErrorStream(),
                    StandardCharsets.UTF_8));
          } else {
            br = new BufferedReader(
                new InputStreamReader(http.getInputStream(),
                    StandardCharsets.UTF_8));
          }

          // The response is collected and routed the same way as in startFileUpload.
          StringBuilder response = new StringBuilder();
          String responseLine = null;
          while ((responseLine = br.readLine()) != null) {
            response.append(responseLine.trim());
          }
          if (httpResponseCode >= 400) {
            error.apply(response.toString());
          } else {
            callback.apply(response.toString());
          }

        } catch (IOException | JSONException e) {
          error.apply(e.toString());
          e.printStackTrace();
        } finally {
          if (http != null) {
            http.disconnect();
          }
        }
      }
    }).start();
  }

  /**
   * The payload is sent unchanged as the request body, so it must be a JSON object with a
   * submissionId key even for a new submission.
   */
  void saveSubmission(String payload, String accessToken, Context context, Function<String,
      String> callback, Function<String, String> error) {
    new Thread(new Runnable() {
      @Override
      public void run() {

        // Device details are collected on the worker thread for every call and sent as request
        // headers, not in the body.
        String deviceModel = Build.MODEL;
        String osVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
        String appVersion;
        try {
          // Uses the host app's versionName; if the package lookup fails the request still goes
          // out, with "Unknown".
          appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
          System.out.println("ACME_PLUGIN_ERROR Failed to find app version");
          appVersion = "Unknown";
        }
        HttpURLConnection http = null;
        try {

          URL url =
              new URL(NORBEVAN_APP_DATA_SERVICE_BASE_URL +
                  NORBEVAN_APP_DATA_SERVICE_SAVE_SUBMISSION);
          // {"submissionId":""} is posted to createSubmission and {"submissionId":"abc"} to
          // editSubmission; if the key is missing or the payload is not JSON, a JSONException goes
          // to error and no request is made.
          String detectedSubmissionId = new JSONObject(payload).getString("submissionId");
          if(!detectedSubmissionId.equals("")) {
            Log.d(TAG, "run: Detected edit submission for submissionId" + detectedSubmissionId);
            url = new URL(NORBEVAN_APP_DATA_SERVICE_BASE_URL
                + NORBEVAN_APP_DATA_SERVICE_EDIT_SUBMISSION);
          }
          http = (HttpURLConnection) url.openConnection();
          http.setRequestMethod("POST");
          // 60 seconds timeout
          http.setConnectTimeout(60000);
          http.setReadTimeout(60000);
          http.setRequestProperty("Content-Type",
              "application/json; utf-8");
          http.setRequestProperty("Authorization", accessToken);
          http.setRequestProperty("device", deviceModel);
          // The browser header is always "Unknown", and the app version is sent under
          // browserVersion.
          http.setRequestProperty("browser", "Unknown");
          http.setRequestProperty("browserVersion", appVersion);
          http.setRequestProperty("os", "Android");
          http.setRequestProperty("platform", "MOBILE_OFFLINE_PLUGIN");
          http.setRequestProperty("osVersion", osVersion);
          http.setDoOutput(true);
          OutputStream os = http.getOutputStream();
          // Unlike the other two methods, no JSONObject is built here; the caller's string is sent
          // byte for byte as UTF-8.
          byte[] input = payload.getBytes(StandardCharsets.UTF_8);
          os.write(input, 0, input.length);
          BufferedReader br = null;
          int httpResponseCode = http.getResponseCode();
          if (httpResponseCode >= 400 && http.getErrorStream() != null) {
            br = new BufferedReader(
                new InputStreamReader(http.getErrorStream(),
                    StandardCharsets.UTF_8));
          } else {
            br = new BufferedReader(
                new InputStreamReader(http.getInputStream(),
                    StandardCharsets.UTF_8));
          }
          StringBuilder response = new StringBuilder();
          String responseLine = null;
          while ((responseLine = br.readLine()) != null) {
            response.append(responseLine.trim());
          }
          if (httpResponseCode >= 400) {
            error.apply(response.toString());
          } else {
            callback.apply(response.toString());
          }

        } catch (IOException | JSONException e) {
          error.apply(e.toString());
          e.printStackTrace();
        } finally {
          if (http != null) {
            http.disconnect();
          }
        }
      }
    }).start();
  }
}
