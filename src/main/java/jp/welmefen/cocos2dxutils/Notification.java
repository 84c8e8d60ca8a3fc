/*
 * Schedules and cancels one-shot alarms that deliver a message to LocalNotificationReceiver after
 * a delay. Each alarm is identified by a PendingIntent whose request code is the notification id.
 * Cancelling rebuilds a matching PendingIntent for the same id, so the message is not needed.
 */
package jp.welmefen.cocos2dxutils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Notification {
    /**
     * Reset from the Cocos2dx context on every call.
     */
    private static Activity activity;

    /*
    時間指定で1回だけ通知を
     */
    public static void showLocalNotification(String message, int delayInSeconds, int notificationId) {
        activity = (Activity) Cocos2dxActivity.getContext();
        Log.v("HuntCook", "showLocalNotification message is: " + message);

        PendingIntent alarmIntent = getPendingIntent(message,notificationId);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The delay is added in seconds to the current time, so 3600 fires one hour later.
        calendar.add(Calendar.SECOND, delayInSeconds);

        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(activity.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
    }

    /*
    時間指定の通知をキャンセル
     */
    public static void cancelLocalNotification(int notificationId) {
        activity = (Activity) Cocos2dxActivity.getContext();
        Log.v("HuntCook", "cancelLocalNotification");
        // A null message still matches, because PendingIntent matching ignores extras; the request
        // code, which is the id, is what selects the alarm.
        PendingIntent alarmIntent = getPendingIntent(null, notificationId);
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(activity.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }

    private static PendingIntent getPendingIntent(String message, int notificationId){
        activity = (Activity) Cocos2dxActivity.getContext();

        Intent intent = new Intent(activity.getApplicationContext(), LocalNotificationReceiver.class);

        intent.putExtra("notification_id", notificationId);
        intent.putExtra("message", message);
        int requestCode = notificationId;
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this id and creates a new one
        // carrying the new message.
        return PendingIntent.getBroadcast(activity, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
