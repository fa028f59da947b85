/*
 * Runs one offline sync pass. onCreate posts a foreground notification, then hands off to
 * InternetWaitingService if no network is up, or else sends the queued submission rows and then
 * the files listed in FILE_UPLOAD_META. Each request's callbacks start the next step, so the pass
 * is a callback chain over a list index. Files go up as base64 chunks under a server upload id,
 * and the id, next chunk number and failure count are saved per file so a later pass can resume.
 * At the end it stops if nothing is pending, otherwise it hands off to the waiting service.
 */
package com.norbevan.offlineservices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import androidx.arch.core.util.Function;
import androidx.core.app.NotificationCompat;

import com.norbevan.offlineservices.norbevan_native_offline_services.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Start-only service: all sync work begins in onCreate, which runs once per instance, so a second
 * startService call while a pass is running reaches only onStartCommand and starts nothing new.
 */
public class ForegroundService extends Service {
    private static final String NOTIFICATION_DESCRIPTION = "Service for Norbevan offline sync";
    private static final String TAG = "ForegroundService";
    private static final String NOTIFICATION_TITLE = "Norbevan Sync In Progress";
    /**
     * Shared by every request this class makes and read when each request is built, so a value set
     * while a pass runs applies from the next request on.
     */
    public static String ACCESS_TOKEN = "";
    /**
     * Taken from the app name and used as both the notification channel's id and its visible name.
     */
    private String channelId;
    private Context context;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; a bindService call reaches this and throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        channelId = context.getResources().getString(R.string.app_name);
        Log.d(TAG, "onStartCommand: Starting foreground service");
        // The whole pass is driven from here, with the notification posted before any network or
        // database work.
        startForegroundService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private void startForegroundService() {

        // Id in 1..10000 taken from the clock, e.g. 1700000012345 ms gives 2346; 0 is not allowed.
        int notificationId = (int) (System.currentTimeMillis() % 10000) + 1;
        // Notification channels exist from API 26; minimum importance and no sound keep the sync
        // notification quiet.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_MIN);
            channel.setDescription(NOTIFICATION_DESCRIPTION);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);


            // setProgress(20, 0, true) shows an indeterminate bar, so the max and current values
            // have no visible effect.
            Notification notification = new Notification.Builder(ForegroundService.this, channelId)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(NOTIFICATION_TITLE)
                    .setProgress(20,0,true)
                    .setColor(getResources().getColor(R.color.notificationColor))
                    .setPriority(Notification.PRIORITY_DEFAULT).build();

            // Promotes this started service to the foreground, so the system treats it as
            // user-visible work for the length of the pass.
            startForeground(notificationId, notification);
        }else{
            // Below API 26 there are no channels, so the builder takes no channel id and the app
            // name becomes the title instead.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(NOTIFICATION_TITLE)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setAutoCancel(true);
            startForeground(notificationId,builder.build());
        }

        // With no network nothing is read from the database; the waiting service polls and starts
        // a fresh pass later.
        if (!isNetworkConnected()) {
            startInternetWaitingService();
            stopForegroundService();

        } else {

            // Submissions are read once up front, and file rows are read only after the submission
            // chain reaches its end, so file uploads never start before it.
            ArrayList<SubmissionModel> pendingSubmissions = getPendingSubmissions();
            offlineSubmitSubmissions(pendingSubmissions,0);
        }
    }

    /**
     * Sends submissions one at a time from index. On error with a network, the submission stays
     * queued for a later pass and the next index is sent; without a network, the chain ends here.
     * After the last one, or at once for an empty list, pending files are read fresh from the
     * database.
     */
    void offlineSubmitSubmissions(ArrayList<SubmissionModel> pendingSubmissions, int index){
        if (index >= pendingSubmissions.size()) {
            Log.d(TAG, "offlineSubmitSubmissions: Finished uploading submissions");
            ArrayList<FileUploadMetaModel> pendingFiles = getPendingFiles();
            Log.d(TAG, "offlineSubmitSubmissions: Starting file uploads");
            uploadFiles(pendingFiles, 0);
            return;
        }

        SubmissionModel submission = pendingSubmissions.get(index);
        NorbevanAccessor norbevanAccessor = new NorbevanAccessor();
        norbevanAccessor.saveSubmission(submission.payload, ACCESS_TOKEN, context, new Function<String, String>() {
            @Override
            public String apply(String input) {
                // The row is removed only after the server accepts it, so a pass cut short before
                // this point leaves the submission queued and it is sent again next time.
                deleteSubmissionFromDb(submission._id);
                offlineSubmitSubmissions(pendingSubmissions,index+1);
                return null;
            }
        }, new Function<String, String>() {
            @Override
            public String apply(String input) {
                Log.d(TAG, "apply: Error occured uploading submission");
                // Offline, the chain ends here; the waiting service later starts a whole new pass
                // that rereads every queued row.
                if(!isNetworkConnected()){
                    startInternetWaitingService();
                }else {
                    // The failed row stays in the table, so the end-of-files check in uploadFiles
                    // still counts it as pending and hands off to the waiting service.
                    offlineSubmitSubmissions(pendingSubmissions,index+1);
                }
                return null;
            }
        });

    }

    /**
     * Uploads the file at index from the app's files directory, either opening an upload session
     * or resuming a stored one, and moves to index+1 from the chunk chain's success callback. Any
     * failure goes through fileUploadFailed, which decides between retrying this index, skipping
     * it or handing off.
     */
    void uploadFiles(ArrayList<FileUploadMetaModel> pendingFiles, int index) {


        try {
            // After the last file both tables are queried again, since failed submissions stay
            // queued and files below the attempt limit stay listed.
            if (index >= pendingFiles.size()) {
                Log.d(TAG, "uploadFiles: Finished uploading files");
                ArrayList<FileUploadMetaModel> morePendingFiles = getPendingFiles();
                ArrayList<SubmissionModel> pendingSubmissions = getPendingSubmissions();
                if(morePendingFiles.size() == 0 && pendingSubmissions.size() == 0){
                    // No submissions and no files below the attempt limit remain, so the pass ends
                    // and the notification is removed.
                    stopForegroundService();
                }else{
                    // Leftover work goes to the waiting service; if a network is up, it starts a
                    // new pass at its first poll, about 5 s later.
                    startInternetWaitingService();
                }
                return;
            }

            FileUploadMetaModel fileMeta = pendingFiles.get(index);
            String base64File;
            // java.nio.file is only available from API 26; the older branch reads the whole file
            // into a byte array sized by its length.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Path path = Paths.get(getFilesDir() + "/" + fileMeta.fileName);
                byte[] data = Files.readAllBytes(path);
                base64File = Base64.encodeToString(data, Base64.DEFAULT);
            } else {
                File file = new File(getFilesDir() + "/" + fileMeta.fileName);
                byte[] bytes = new byte[(int) file.length()];
                DataInputStream dataIs = new DataInputStream(new FileInputStream(file));
                dataIs.readFully(bytes);
                dataIs.close();
                base64File = Base64.encodeToString(bytes, Base64.DEFAULT);
            }
            // Chunks are cut from the base64 text, not the raw bytes, and a chunk's list position
            // is its part number, starting at 0.
            ArrayList<String> chunks = splitStringEvery(base64File, Constants.CHUNK_SIZE);

            Log.d(TAG, "startUpload: " + fileMeta.fileName + " numberOfChunks: " + chunks.size() + "uploadId "+ fileMeta.uploadId +" startingChunkIndex "+ fileMeta.uploadSequence);
            // A null upload id means no session was opened for this file yet; the session is sized
            // by the base64 length and the chunk size.
            if (fileMeta.uploadId == null) {
                NorbevanAccessor norbevanAccessor = new NorbevanAccessor();
                norbevanAccessor.startFileUpload(fileMeta.fileName, base64File.length(), Constants.CHUNK_SIZE, fileMeta.fileType, ACCESS_TOKEN, new Function<String, String>() {
                    @Override
                    public String apply(String input) {
                        try{
                            // The server's reply must be JSON with an "uploadId" string; a parse
                            // error or a missing key falls to the catch below.
                            JSONObject response = new JSONObject(input);
                            fileMeta.uploadId = response.getString("uploadId");
                            fileMeta.uploadAttempts = 0;
                            // A new session restarts counting at 0 and is saved at once, so a pass
                            // cut short from here resumes this session rather than opening
                            // another.
                            fileMeta.uploadSequence = 0;
                            boolean status = updateUploadMetaData(fileMeta.fileName, fileMeta.uploadId, fileMeta.uploadAttempts, fileMeta.uploadSequence, null, null, false);
                            // A false status is turned into an exception so the catch below treats
                            // it like any other failure of this step.
                            if(!status){
                                throw new Exception("filename not found in db "+ fileMeta.fileName);
                            }
                            Log.d(TAG, "Upload Id generated by server : "+fileMeta.uploadId);
                            uploadChunks(chunks,fileMeta.uploadId,fileMeta.uploadSequence,fileMeta.fileName, new Function<Boolean, Boolean>() {
                                @Override
                                public Boolean apply(Boolean input) {
                                    if (input) {
                                        // Advances only after the chunk chain ends, which also
                                        // tries to delete the local file and its row.
                                        uploadFiles(pendingFiles, index+1);
                                    } else {
                                        Log.d(TAG, "apply: Error occured when updating file ref db " + fileMeta.fileName);
                                        fileUploadFailed(fileMeta.fileName,pendingFiles,index);
                                    }
                                    return null;
                                }
                            }, new Function<String, String>() {
                                @Override
                                public String apply(String input) {
                                    Log.d(TAG, "apply: error occured uploading chunk "+ fileMeta.fileName);
                                    return fileUploadFailed(fileMeta.fileName,pendingFiles,index);
                                }
                            });
                            return null;
                        }catch (Exception e){
                            e.printStackTrace();
                            return fileUploadFailed(fileMeta.fileName,pendingFiles,index);
                        }
                    }
                }, new Function<String, String>() {
                    @Override
                    public String apply(String input) {
                        Log.d(TAG, "apply: Failed to get uploadId" + input);
                        return fileUploadFailed(fileMeta.fileName,pendingFiles,index);
                    }
                });

            } else {
                // Resuming: the stored sequence is the next chunk to send, e.g. sequence 3 with 5
                // chunks sends parts 3 and 4 only. This relies on the file and CHUNK_SIZE being
                // unchanged since the session opened, so the same chunks are cut again.
                uploadChunks(chunks,fileMeta.uploadId,fileMeta.uploadSequence,fileMeta.fileName, new Function<Boolean, Boolean>() {
                    @Override
                    public Boolean apply(Boolean input) {
                        uploadFiles(pendingFiles,index+1);
                        return null;
                    }
                }, new Function<String, String>() {
                    @Override
                    public String apply(String input) {
                        return fileUploadFailed(fileMeta.fileName,pendingFiles,index);
                    }
                });
            }
        } catch (IOException e) {
            // An unreadable or missing file counts as a failed attempt, just like a failed
            // request.
            FileUploadMetaModel fileMeta = pendingFiles.get(index);
            fileUploadFailed(fileMeta.fileName,pendingFiles,index);
            e.printStackTrace();
        }

    }

    /**
     * With a network, the stored count for the file is raised by one and the same index is retried
     * until the count passes MAXIMUM_UPLOAD_ATTEMPTS; then the file is skipped. For example, with
     * a limit of 3, counts 1, 2 and 3 retry and 4 moves on. Offline, the pass ends and the waiting
     * service takes over. It returns null so it can serve as the result of a
     * Function<String,String> callback.
     */
    String fileUploadFailed(String fileName, ArrayList<FileUploadMetaModel> pendingFiles,int index) {
        if (isNetworkConnected()) {
            int uploadAttempts = incrementUploadAttempts(fileName);
            if (uploadAttempts > Constants.MAXIMUM_UPLOAD_ATTEMPTS) {
                // A skipped file keeps its row and local file, but the query in getPendingFiles
                // leaves it out of later passes.
                uploadFiles(pendingFiles, index+1);
            } else {
                Log.d(TAG, "fileUploadFailed: Reattempting upload filname " + fileName + ", uploadAttempts: " + uploadAttempts);
                // The retry reuses the entry already in the list, including the upload id set on
                // it after a session was opened.
                uploadFiles(pendingFiles, index);
            }
        } else {
            startInternetWaitingService();
        }
        return null;
    }

    /**
     * Starts the polling service first, then ends this one and removes its notification.
     */
    private void startInternetWaitingService(){
        Intent serviceIntent = new Intent(context, InternetWaitingService.class);
        context.startService(serviceIntent);
        stopForegroundService();
    }

    /**
     * Sends chunks from chunkIndex onward, one at a time, each only after the previous one is
     * acknowledged and recorded. Past the last chunk it deletes the file's row and the local file,
     * then calls callback with true whatever the deletes returned. A failure on any chunk goes to
     * error and ends the chain.
     */
    void uploadChunks(ArrayList<String> chunks, String uploadId, int chunkIndex, String fileName, Function<Boolean,Boolean> callback, Function<String,String> error ){
        if(chunkIndex >= chunks.size()){
            boolean status = deleteUploadMetaDataEntry(fileName);
            if(!status){
                Log.d(TAG, "uploadChunks: Failed to delete file reference from db. Unable to find reference "+ fileName);
            }else{
                Log.d(TAG, "uploadChunks: Deleted file ref from db "+fileName);
            }
            // The flag is reused for the local file delete, which counts as failed unless a delete
            // actually ran and succeeded.
            status = false;
            try{
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    File file = new File(getFilesDir() + "/" + fileName);
                    if(file.exists()){
                        status = file.delete();
                    }

                } else {
                    status = Files.deleteIfExists(Paths.get(getFilesDir() + "/" + fileName));
                }
            }catch (IOException e){
                Log.d(TAG, "uploadChunks:  IOException deleting file from internal storage "+ fileName);
                e.printStackTrace();
            }

            if(status) {
                Log.d(TAG, "uploadChunks: Deleted file from internal storage" + fileName);
            }else{
                Log.d(TAG, "uploadChunks: Failed to delete file from internal storage. File not found "+fileName);
            }
            // The delete outcomes are only logged; the caller is told the file is done either way.
            callback.apply(true);
            return;
        }

        // The recursion happens in the success callback, so chunks go up strictly in order and
        // part numbers match list positions.
        uploadChunk(chunks.get(chunkIndex), uploadId, chunkIndex, fileName, new Function<String, String>() {
            @Override
            public String apply(String input) {
                Log.d(TAG, "apply: chunk upload complete");
                uploadChunks(chunks,uploadId,chunkIndex+1,fileName,callback,error);
                return null;
            }
        }, new Function<String, String>() {
            @Override
            public String apply(String input) {
                error.apply(input);
                return null;
            }
        });
    }

    /**
     * Sends one chunk as part partNumber. On success it records partNumber+1 as the next chunk and
     * resets the attempt count to 0, so the attempt limit counts failures since the last accepted
     * chunk and a later pass resumes after this one; e.g. accepting part 2 stores sequence 3.
     */
    void uploadChunk(String chunk, String uploadId, int partNumber, String fileName, Function<String, String> callback, Function<String, String> error) {
        NorbevanAccessor uploader = new NorbevanAccessor();
        Log.d(TAG, "uploadChunk: uploading chunk " + partNumber + " of uploadId: " + uploadId);
        uploader.uploadChunk(chunk, uploadId, partNumber, ACCESS_TOKEN, new Function<String, String>() {
            @Override
            public String apply(String input) {
                Log.d(TAG, "response for chunk upload: " + input);
                Log.d(TAG, "apply: updating partNumber "+ fileName +" "+ partNumber);
                // If the metadata write fails, the chunk is reported as failed even though the
                // server took it.
                boolean status = updateUploadMetaData(fileName, null,0, partNumber+1,null,null,false);
                if(status){
                    callback.apply(input);
                }else{
                    Log.d(TAG, "apply: Failed to update metadata");
                    error.apply(input);
                }

                return null;
            }
        }, new Function<String, String>() {
            @Override
            public String apply(String input) {
                Log.e(TAG, "apply: Failed to upload chunk uploadID: " + uploadId + " partNumber: " + partNumber);
                error.apply(input);
                return null;
            }
        });
    }

    private void stopForegroundService() {
        // true removes the notification as the service leaves the foreground.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Any connected network counts, even one without working internet access.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Loads the file rows still below the attempt limit, e.g. with a limit of 3, only rows with 0,
     * 1 or 2 attempts.
     */
    private ArrayList<FileUploadMetaModel> getPendingFiles() {
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getReadableDatabase();
        ArrayList<FileUploadMetaModel> pendingFiles = new ArrayList<>();
        Cursor cursor = db.query("FILE_UPLOAD_META", null, "UPLOAD_ATTEMPTS < ?", new String[]{Integer.toString(Constants.MAXIMUM_UPLOAD_ATTEMPTS)},null, null, null);
        while(cursor.moveToNext()){
            FileUploadMetaModel fileUploadMetaModel = new FileUploadMetaModel();
            fileUploadMetaModel.fileName= cursor.getString(cursor.getColumnIndexOrThrow("FILE_NAME"));
            fileUploadMetaModel.uploadAttempts= cursor.getInt(cursor.getColumnIndexOrThrow("UPLOAD_ATTEMPTS"));
            fileUploadMetaModel.uploadId= cursor.getString(cursor.getColumnIndexOrThrow("UPLOAD_ID"));
            fileUploadMetaModel.uploadSequence= cursor.getInt(cursor.getColumnIndexOrThrow("UPLOAD_SEQUENCE"));
            fileUploadMetaModel.userId = cursor.getString(cursor.getColumnIndexOrThrow("USER_ID"));
            fileUploadMetaModel.fileType = cursor.getString(cursor.getColumnIndexOrThrow("FILE_TYPE"));
            pendingFiles.add(fileUploadMetaModel);
        }
        cursor.close();
        // Each database helper here opens and closes its own handle, so no connection outlives a
        // call.
        db.close();
        sqlHandler.close();
        return pendingFiles;
    }

    private ArrayList<SubmissionModel> getPendingSubmissions() {
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getReadableDatabase();
        ArrayList<SubmissionModel> pendingSubmissions = new ArrayList<>();
        // No selection and no ordering, so every queued row is loaded, in whatever order SQLite
        // returns them.
        Cursor cursor = db.query(OfflineSubmissionContract.OfflineSubmissionEntry.TABLE_NAME, null, null, null,null, null, null);
        while(cursor.moveToNext()){
            SubmissionModel submissionModel = new SubmissionModel();
            submissionModel.payload = cursor.getString(cursor.getColumnIndexOrThrow(OfflineSubmissionContract.OfflineSubmissionEntry.COLUMN_PAYLOAD));
            submissionModel._id = cursor.getInt(cursor.getColumnIndexOrThrow(OfflineSubmissionContract.OfflineSubmissionEntry._ID));
            pendingSubmissions.add(submissionModel);
        }
        cursor.close();
        db.close();
        sqlHandler.close();
        return pendingSubmissions;
    }

    /**
     * Cuts s into pieces of interval characters with a shorter last piece, e.g. length 10 and
     * interval 4 give pieces of 4, 4 and 2. An empty string gives an empty list, and interval must
     * be positive for the loop to advance.
     */
    public ArrayList<String> splitStringEvery(String s, int interval) {
        ArrayList<String> result_list = new ArrayList<>();
        int length = s.length();
        int end;
        for (int start = 0; start < length; start = end) {
            end = start + interval;
            result_list.add(s.substring(start, Math.min(length, end)));
        }
        return result_list;
    }

    /**
     * Updates the row for fileName, writing only the non-null arguments, so null means leave that
     * column as is. With nullValues true every listed column is written, nulls included. For
     * example, uploadChunk passes only attempts 0 and sequence n+1.
     */
    private boolean updateUploadMetaData(String fileName, String uploadId, Integer uploadAttempts, Integer uploadSequence, String userId, String fileType, boolean nullValues) {
        ContentValues contentValues = new ContentValues();
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getWritableDatabase();
        if(uploadAttempts != null || nullValues)
            contentValues.put("UPLOAD_ATTEMPTS", uploadAttempts);

        if(uploadSequence != null || nullValues)
            contentValues.put("UPLOAD_SEQUENCE", uploadSequence);

        if(userId != null || nullValues )
            contentValues.put("USER_ID", userId);

        if(fileType != null || nullValues)
            contentValues.put("FILE_TYPE", fileType);

        if(uploadId != null || nullValues)
            contentValues.put("UPLOAD_ID", uploadId);

        // Keyed on FILE_NAME, so every row with that name receives the same values.
        long id = db.update("FILE_UPLOAD_META", contentValues, "FILE_NAME = ?" , new String[]{fileName});
        sqlHandler.close();
        db.close();
        return id != -1;
    }

    /**
     * Reads the current count, adds one and stores it through updateUploadMetaData. It returns the
     * new count, or -1 when no row has this name or the write reports failure.
     */
    private int incrementUploadAttempts(String filename) {
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getReadableDatabase();
        Cursor cursor = db.query("FILE_UPLOAD_META", null, "FILE_NAME = ?", new String[]{filename}, null, null, null);
        // Only the first matching row is read.
        if (cursor.moveToNext()) {
            int uploadAttempts = cursor.getInt(cursor.getColumnIndexOrThrow("UPLOAD_ATTEMPTS"));
            cursor.close();
            sqlHandler.close();
            db.close();
            uploadAttempts++;
            boolean status = updateUploadMetaData(filename,null,uploadAttempts,null,null,null,false);
            if(status){
                return uploadAttempts;
            }else{
                return -1;
            }
        } else {
            sqlHandler.close();
            db.close();
            cursor.close();
            return -1;
        }
    }

    /**
     * Returns true when at least one row was removed.
     */
    private boolean deleteUploadMetaDataEntry(String filename){
        Log.d(TAG, "deleteUploadMetaDataEntry: Deleting metadata for "+ filename);
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getWritableDatabase();
        long id = db.delete("FILE_UPLOAD_META", "FILE_NAME = ?",new String[]{filename});
        sqlHandler.close();
        db.close();
        return id > 0;
    }

    /**
     * Removes the submission by its local _id and returns true when a row was removed.
     */
    private boolean deleteSubmissionFromDb(int local_id){
        Log.d(TAG, "deleteSubmissionFromDb: Deleting submission local_id "+ local_id);
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getWritableDatabase();
        long id = db.delete(OfflineSubmissionContract.OfflineSubmissionEntry.TABLE_NAME, OfflineSubmissionContract.OfflineSubmissionEntry._ID+" = ?",new String[]{local_id+""});
        sqlHandler.close();
        db.close();
        return id > 0;
    }
}
