package jp.welmefen.cocos2dxutils;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class GAUtils {
    private static Activity activity;

    private static FirebaseAnalytics analytics;

    /**
     * Must run before trackScreen or trackEvent, since both use the fields set here.
     */
    public static void initGA(Activity activity) {
        GAUtils.activity = activity;
        GAUtils.analytics = FirebaseAnalytics.getInstance(GAUtils.activity);
    }

    public static void trackScreen(String screenName) {
        analytics.setCurrentScreen(activity, screenName, null);
    }

    /**
     * Every call logs the same event name, event, with four parameters. The int value is
     * widened to a long.
     */
    public static void trackEvent(String category, String action, String label, int value ) {
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        params.putString("label", label);
        params.putLong("value", value);
        analytics.logEvent("event", params);
    }

}
