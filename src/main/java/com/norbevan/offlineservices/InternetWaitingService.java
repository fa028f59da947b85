/*
 * Keeps a paused-sync notification in the foreground and polls for a network every 5 s on a Timer
 * thread. When a network is seen, it starts ForegroundService for a new pass, unless
 * NorbevanOfflineService is listed as running, then cancels the timer and stops itself.
 * ForegroundService starts this service when it ends a pass with no network or with work left
 * over, so the two take turns.
 */
package com.norbevan.offlineservices;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norbevan.offlineservices.norbevan_native_offline_services.R;

import java.util.Timer;
import java.util.TimerTask;

public class InternetWaitingService extends Service {
    private static final String TAG = "INTERNET_WAITING";
    private static final String NOTIFICATION_TITLE = "Norbevan Sync Paused";
    private static final String NOTIFICATION_CONTENT_NO_INTERNET = "Waiting for internet";
    /**
     * In milliseconds; used as both the first delay and the period, so the first check comes 5 s
     * after start.
     */
    private static final int INTERNET_CHECK_POLLING_PERIOD = 5000;
    /**
     * Written on the main thread and read from the timer thread inside InternetListener.run.
     */
    private Timer timer;
    private Context context;
    private String channelId;

    @Override
    public void onCreate() {
        context = this;
        super.onCreate();
        // Same app-name channel id as ForegroundService, so both services post to one channel.
        channelId = context.getResources().getString(R.string.app_name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request posts a fresh notification and replaces the polling timer.
        startInternetWaitingService();
        return super.onStartCommand(intent, flags, startId);
    }

    private void startInternetWaitingService(){
        Log.d(TAG, "startForegroundService: No network available. Waiting for connectivity");

        // Same clock-based id scheme as ForegroundService, e.g. 1700000012345 ms gives 2346.
        int notificationId = (int) (System.currentTimeMillis() % 10000) + 1;
        Notification notification;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelId);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);


            notification = new Notification.Builder(InternetWaitingService.this, channelId)
                    .setContentTitle(NOTIFICATION_TITLE)
                    .setContentText(NOTIFICATION_CONTENT_NO_INTERNET)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setColor(getResources().getColor(R.color.notificationColor))
                    .setPriority(Notification.PRIORITY_DEFAULT).build();

            startForeground(notificationId, notification);
            notificationManager.notify(notificationId, notification);
        }else{
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(NOTIFICATION_TITLE)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setAutoCancel(true);
            startForeground(notificationId,builder.build());
        }

        // Timer runs tasks on its own background thread, not the main thread. A timer from an
        // earlier start is cancelled, so only one polls.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new InternetListener(),INTERNET_CHECK_POLLING_PERIOD,INTERNET_CHECK_POLLING_PERIOD);
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    void stop(){
        stopForeground(true);
        stopSelf();
    }

    /**
     * Checks once per tick; while offline it does nothing and waits for the next tick.
     */
    private class InternetListener extends TimerTask{

        @Override
        public void run() {
            if(isNetworkConnected()){
                // ForegroundService is started only when no NorbevanOfflineService is listed as
                // running.
                if(!isNorbevanServiceRunning(NorbevanOfflineService.class)){
                    Log.d(TAG, "run: Starting norbevan file sync service");
                    Intent serviceIntent = new Intent(context, ForegroundService.class);
                    context.startService(serviceIntent);
                }
                // Cancelling from inside run stops further ticks after this one; stop then ends
                // the service, and the cancel in onDestroy has no further effect.
                timer.cancel();
                stop();
            }
        }
    }

    /**
     * True when any running service's class name equals the given class's name.
     */
    private boolean isNorbevanServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Stops the poller when the service is destroyed by other means, so no tick starts a sync
        // after this service is gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; null tells the system there is no binder.
        return null;
    }
}
