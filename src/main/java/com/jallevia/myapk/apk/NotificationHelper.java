package com.jallevia.myapk.apk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bluefile.yun.R;

/**
 * Posts the batch export's notifications: one ongoing progress notification that each call
 * updates, and a result notification at the end.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "222";
    private static final int PROGRESS_ID = 2001;
    private static final int RESULT_ID = 2002;

    private void createChannel(Context context, NotificationManager manager) {
        // Notification channels exist only from Android O. Creating an existing channel again
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
    }

    private NotificationCompat.Builder newBuilder(Context context, String title, String text) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.img_logo_white_trans_96)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentTitle(title)
                .setContentText(text);
    }

    /**
     * Posts the progress notification, or updates it if it is already shown.
     */
    public void showProgress(Context context, NotificationManager manager, String title, String text) {
        createChannel(context, manager);
        manager.notify(PROGRESS_ID, newBuilder(context, title, text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build());
    }

    /**
     * Posts the result. With removeProgress the progress notification goes away; contentIntent,
     * which may be null, runs when the result is tapped.
     */
    public void showResult(Context context, NotificationManager manager, String title, String text,
                           boolean autoCancel, boolean removeProgress, PendingIntent contentIntent) {
        if (removeProgress) {
            manager.cancel(PROGRESS_ID);
        }

        createChannel(context, manager);
        manager.notify(RESULT_ID, newBuilder(context, title, text)
                .setAutoCancel(autoCancel)
                .setContentIntent(contentIntent)
                .build());
    }
}
