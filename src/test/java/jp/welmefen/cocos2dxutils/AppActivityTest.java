/*
 * Checks that AppActivity starts the game, then NativeUtils' mailer, system data and clipboard
 * calls, and the local notification cycle. The mailer is run twice, once with activity resolution
 * checked so no mail app is found; the notification test schedules an alarm, fires it, reads the
 * posted notification and the intent it opens, then cancels alarms by id.
 */
package jp.welmefen.cocos2dxutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class AppActivityTest extends GameTest {

    @Test
    public void starts() {
        start();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The channel exists only because onCreate calls LocalNotificationReceiver.CreateChannel.
        assertNotNull(notifications.getNotificationChannel("jp.welmefen.huntcook.notif.normal"));
        // the native library is loaded: a native call reaches it
        SNSShare.shareCallback(7);
        // getPoolId() in the list shows native code called back into Java during startup.
        assertTrue(nativeCalls().containsAll(java.util.List.of("getPoolId()", "shareCallback(7)")));
    }

    @Test
    public void nativeUtilsOpenTheMailerTellTheSystemAndCopy() {
        start();
        NativeUtils.openMailer("件名", "本文", "support@example.com");
        Intent mailer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mailer.getAction());
        assertEquals("mailto:support@example.com", mailer.getDataString());
        assertEquals("件名", mailer.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("本文", mailer.getStringExtra(Intent.EXTRA_TEXT));
        // a phone with no mail app: the game goes on
        shadowOf(app).checkActivities(true);
        NativeUtils.openMailer("件名", "本文", "support@example.com");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Turned off again so later starts in this test are not checked.
        shadowOf(app).checkActivities(false);

        // Built from the SDK level and the app's version code and name.
        assertEquals("OS: Android\nOS Version: " + Build.VERSION.SDK_INT + "\nAppVersion: 1, 1.0",
                NativeUtils.getSystemData());

        NativeUtils.copyToClipboard("ABCD-1234");
        // The toast comes asynchronously, so the test waits for it before reading the clipboard.
        await("toast", () -> ShadowToast.getLatestToast() != null);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABCD-1234", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals("backupId copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLocalNotificationFiresAndOpensTheGame() throws Exception {
        start();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Notification.showLocalNotification("ごはんができました", 60, 3);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 60 is read as seconds: the alarm is due 60000 ms from now, give or take 1000 ms, and 3
        // is the notification id.
        assertEquals(60_000, alarm.triggerAtTime - System.currentTimeMillis(), 1000);

        // Sending the alarm's PendingIntent stands for the alarm going off.
        alarm.operation.send();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        await("notification", () -> shadowOf(notifications).getNotification(3) != null);
        android.app.Notification posted = shadowOf(notifications).getNotification(3);
        assertEquals("ごはんができました", posted.extras.getString(android.app.Notification.EXTRA_TEXT));
        assertEquals("HuntCook", posted.extras.getString(android.app.Notification.EXTRA_TITLE));
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), opens.getComponent().getClassName());

        Notification.showLocalNotification("あとで", 60, 4);
        Notification.cancelLocalNotification(4);
        // Cancelling id 4 removes only its alarm, leaving the one for id 3.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Notification.cancelLocalNotification(3);
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
