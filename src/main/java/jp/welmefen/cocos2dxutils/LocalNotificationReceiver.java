/*
 * Turns a scheduled broadcast into a status-bar notification that brings the game activity back to
 * the front when tapped. onReceive reads the notification id and message that Notification put
 * into the intent, then posts the notification on the channel that CreateChannel registers. On
 * Android 8 and later that channel has to exist for the notification to appear.
 */
package jp.welmefen.cocos2dxutils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import jp.welmefen.huntcook.R;

import org.cocos2dx.cpp.AppActivity;

public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to 0 when the extra is missing. Posting again with the same id replaces the
        // notification already showing under it.
        int id = intent.getIntExtra("notification_id", 0);
        String message = intent.getStringExtra("message");
        Intent backToGameIntent = new Intent(context, AppActivity.class);
        // Brings an existing AppActivity to the front instead of starting a new one.
        backToGameIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, updated on each call.
        PendingIntent backToGamePendingIntent = PendingIntent.getActivity(context, 0, backToGameIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Resources res = context.getResources();
        Bitmap largeIcon = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);

        // This channel id must match the one registered in CreateChannel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"jp.welmefen.huntcook.notif.normal");
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(message);
        builder.setSmallIcon(R.mipmap.smallicon);
        builder.setLargeIcon(largeIcon);
        builder.setTicker(message);
        // The notification is removed when the user taps it.
        builder.setAutoCancel(true);
        builder.setDefaults(android.app.Notification.DEFAULT_ALL);
        builder.setContentIntent(backToGamePendingIntent);
        // Priority applies before Android 8; from Android 8 on, the channel's importance is used
        // instead.
        builder.setPriority(android.app.Notification.PRIORITY_DEFAULT);

        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    public static void CreateChannel(Context context) {
        // Does nothing below API 26, where notification channels do not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("jp.welmefen.huntcook.notif.normal", name, importance);
            channel.setDescription(description);
            // Lets the full notification content show on the lock screen.
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
