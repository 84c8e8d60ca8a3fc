/*
 * Static wrappers that forward custom keys, log lines and a user identifier to the shared
 * Crashlytics core instance, so they appear alongside crash reports.
 */
package jp.welmefen.cocos2dxutils;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsUtils {

    public static void setIntForKey(String key, int value ) {
        Crashlytics.getInstance().core.setInt(key, value);
    }

    public static void setStringForKey(String key, String value ) {
        Crashlytics.getInstance().core.setString(key, value);
    }

    public static void setLog(String log) {
        Crashlytics.getInstance().core.log(log);
    }

    public static void setUserId(String userId) {
        Crashlytics.getInstance().core.setUserIdentifier(userId);
    }

}
