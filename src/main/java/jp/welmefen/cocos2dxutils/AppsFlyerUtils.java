/*
 * Reports the AppsFlyer tutorial-completion event with af_success set to true. The constructor
 * stores the activity in a static field that the static tracking method reads, so an instance must
 * be built before tracking, and each new instance replaces the stored activity.
 */
package jp.welmefen.cocos2dxutils;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerUtils {
    private static Activity activity;

    public AppsFlyerUtils(Activity act) {
        activity = act;
    }

    public static void trackTutorialCompletion() {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_success", true);
        AppsFlyerLib.getInstance().trackEvent(
                activity.getApplicationContext(),
                "af_tutorial_completion",
                eventValue);
    }
}
