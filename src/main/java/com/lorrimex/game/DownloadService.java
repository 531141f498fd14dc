/*
 * Runs a foreground service that shows download progress in a notification and keeps the CPU awake
 * while it runs. onCreate sets the shared running flag, registers the low-importance channel and
 * takes a wake lock. Each onStartCommand rebuilds the notification from its text and percent
 * extras and posts it again under id 1, so repeated starts update a single notice. onDestroy
 * clears the flag, releases the lock and removes the notification.
 */
package com.lorrimex.game;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class DownloadService extends Service {
    /**
     * NativeBridge.keepAlive reads this flag to choose between startService and
     * startForegroundService; volatile makes a write here visible to readers on other threads.
     */
    public static volatile boolean running;
    public PowerManager.WakeLock wakeLock;

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        running = true;
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "downloads",
                getString(R.string.downloads_channel),
                NotificationManager.IMPORTANCE_LOW
        ));
        this.wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LorriMex:update");
        // Not reference counted, so the one release in onDestroy frees the lock however many times
        // acquire has run.
        wakeLock.setReferenceCounted(false);
        // The timeout is 3 × 3600 × 1000 = 10,800,000 ms, or three hours, after which the lock
        // lapses even if the service is never destroyed.
        wakeLock.acquire(3 * 3600 * 1000L);
    }

    public void onDestroy() {
        running = false;
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Called when the system's time limit for this foreground service type runs out; stopSelf then
     * leads to onDestroy and its cleanup.
     */
    public void onTimeout(int startId, int fgsType) {
        stopSelf();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        String text = intent != null ? intent.getStringExtra("text") : null;
        int percent = intent != null ? intent.getIntExtra("percent", 0) : 0;
        PendingIntent openApp = PendingIntent.getActivity(this, 0, new Intent(this, PrologicActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
        // Percent is clamped to 0..100, so 130 shows a full bar and -5 an empty one; a missing
        // text falls back to the channel name.
        Notification notification = new Notification.Builder(this, "downloads")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text != null ? text : getString(R.string.downloads_channel))
                .setProgress(100, Math.max(0, Math.min(100, percent)), false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openApp)
                .build();
        // The overload that takes a service type exists only from API 29; older releases use the
        // untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1, notification);
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }
}
