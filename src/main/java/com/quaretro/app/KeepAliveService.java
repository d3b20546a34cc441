package com.quaretro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

import unnamed.NotificationBuilder;

/**
 * Foreground keep-alive service. An ongoing notification keeps the app
 * process at foreground priority while it runs in the background.
 *
 * This service only hosts the keep-alive — it never talks to the network itself.
 *
 * Start/stop is driven from JS via the TcpPrinter plugin.
 */
public class KeepAliveService extends Service {
    private static final String KEEPALIVE_RESTORE_ACTION = "com.quaretro.app.KEEPALIVE_RESTORE";
    private static final String CHANNEL_ID = "apos_keepalive";
    private static final int NOTIFICATION_ID = 4801;

    public String notificationTitle = "APOS";
    public String notificationText = "Keeping your connection active";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (sticky restart) or our own RESTORE action keeps the
        // current title/text and just re-posts the foreground notification.
        if (intent != null && !KEEPALIVE_RESTORE_ACTION.equals(intent.getAction())) {
            String title = intent.getStringExtra("title");
            String text = intent.getStringExtra("text");
            if (title != null && !title.isEmpty()) notificationTitle = title;
            if (text != null && !text.isEmpty()) notificationText = text;
        }

        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Background connection",
                    NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription("Keeps APOS connected while it runs in the background");
                channel.setShowBadge(false);
                nm.createNotificationChannel(channel);
            }
        }

        android.content.Intent openIntent = new android.content.Intent(this, MainActivity.class);
        openIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
        android.app.PendingIntent contentIntent = android.app.PendingIntent.getActivity(
            this, 0, openIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE
        );

        // If the user swipes the keep-alive notification away, the service is
        // started again with the RESTORE action and re-posts it.
        android.content.Intent restoreIntent = new android.content.Intent(this, KeepAliveService.class);
        restoreIntent.setAction(KEEPALIVE_RESTORE_ACTION);
        android.app.PendingIntent restoreIntentPI = android.app.PendingIntent.getService(
            this, 1, restoreIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE
        );

        NotificationBuilder builder = new NotificationBuilder(this, CHANNEL_ID);
        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationText);
        builder.setSmallIcon(R.drawable.ic_stat_keepalive);
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setContentIntent(contentIntent);
        builder.setDeleteIntent(restoreIntentPI);
        builder.setShowWhen(false);
        Notification notification = builder.build();

        try {
            if (sdk >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            // The system may refuse to start a foreground service; stop
            // instead of crashing the caller.
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The user swiped the app from Recents; tear the service down.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called when the foreground service has used up its allowed run time;
     * the service stops itself.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

}
