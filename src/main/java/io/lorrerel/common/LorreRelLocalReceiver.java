/*
 * Runs when a scheduled alarm fires. It reads the id, title and message from the broadcast and
 * posts them as a notification that opens the app's launcher activity when tapped and closes
 * itself.
 */
package io.lorrerel.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts the local notification that LorreRelLocalAlarm scheduled.
 */
public class LorreRelLocalReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "lorrerel_local_push";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id falls back to 0.
        int id = intent.getIntExtra(LorreRelLocalAlarm.EXTRA_ID, 0);
        String title = intent.getStringExtra(LorreRelLocalAlarm.EXTRA_TITLE);
        String message = intent.getStringExtra(LorreRelLocalAlarm.EXTRA_MESSAGE);

        LorreRelLog.v("LorreRelLocalReceiver - " + id + ", " + title + ", " + message);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        // From Android 8 a channel is required; creating a channel that already exists again only
        // refreshes its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    LorreRelUtils.getStringByRes(context, R.string.localpush_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        builder.setSmallIcon(io.fenrovik.resources.R.drawable.ic_stat_lorrerel_small)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // An app with no launcher activity gets a notification with no tap action.
        if (launch != null) {
            // Using the alarm id as the request code gives each notification its own
            // PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        // Posting under the alarm id lets notifications from different alarms stand side by side.
        manager.notify(id, builder.build());
    }
}
