/*
 * Turns an alarm broadcast into a status-bar notification that opens the app's launch activity
 * when tapped. The title, text and notification id come from the intent extras that
 * NotificationService puts on each alarm. The badge number comes from the service's shared
 * counter. Any failure is logged, and no notification is posted.
 */
package com.belsatec.unity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class LocalNotificationReceiver extends BroadcastReceiver {
    final String TAG = "LocalReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            PackageManager packMgr = context.getPackageManager();
            Intent launchIntent = packMgr.getLaunchIntentForPackage(context.getPackageName());
            // Fixed request code 100 with FLAG_UPDATE_CURRENT, so every notification shares one
            // PendingIntent to the launch activity.
            PendingIntent pIntent = PendingIntent.getActivity(context, 100, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            ApplicationInfo appInfo = packMgr.getApplicationInfo(context.getPackageName(), 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentText(intent.getStringExtra("message"))
                    .setContentTitle(intent.getStringExtra("title"))
                    .setTicker(intent.getStringExtra("message"))
                    .setSmallIcon(appInfo.icon)
                    .setAutoCancel(true)
                    .setNumber(NotificationService.GetNotificationNumber())
                    .setContentIntent(pIntent);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with an existing nid replaces that notification; a missing nid falls back to
            // 100.
            manager.notify(intent.getIntExtra("nid", 100), builder.build());
            // The counter advances after each posted notification; DoClearNotification in the
            // service resets it to 1.
            NotificationService.SetNotificationNumber(NotificationService.GetNotificationNumber() + 1);
        } catch (Exception e) {
            Log.d(TAG, "LocalNotificationReceiver: onReceive...", e);
        }
    }
}
