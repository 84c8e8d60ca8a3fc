/*
 * Checks that the analytics, attribution and crash-report helpers pass their data on to the
 * Firebase, AppsFlyer and Crashlytics libraries, judged by what those libraries log. Each test
 * polls or reads ShadowLog for one expected line. The patterns leave room for other fields in the
 * logged bundle or JSON.
 */
package jp.welmefen.cocos2dxutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class TrackingTest extends GameTest {

    /**
     * Builds a condition for await that holds once any message under the tag matches the pattern
     * as a whole, since String.matches anchors both ends.
     */
    static BooleanSupplier loggedMatching(String tag, String regex) {
        return () -> ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.matches(regex));
    }

    @Test
    public void analyticsGetsTheScreenAndTheEvent() {
        // FA writes these lines only when its tag is loggable at verbose level.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        // Firebase Analytics is one per process and follows the activities of the Application it
        // first saw, an earlier test's here: let it follow this test's too.
        Application first = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(FirebaseAnalytics.getInstance(app), "zzj"), "getContext");
        // The first Application is reached through a private field of the FirebaseAnalytics
        // instance, and its callback list is read by reflection; both rely on the library's
        // internal names.
        if (first != app) {
            for (ActivityLifecycleCallbacks callbacks
                    : ReflectionHelpers.<List<ActivityLifecycleCallbacks>>getField(first, "mActivityLifecycleCallbacks")) {
                app.registerActivityLifecycleCallbacks(callbacks);
            }
        }
        start();
        GAUtils.trackScreen("title");
        GAUtils.trackEvent("menu", "tap", "start", 3);
        await("screen", loggedMatching("FA", "Setting current screen to name, class: title, AppActivity"));
        // The ".*" after action lets other keys sit between action and category in the bundle.
        await("event", loggedMatching("FA",
                "Logging event \\(FE\\): event, Bundle\\[\\{action=tap, .*category=menu, label=start, value=3\\}\\]"));
    }

    @Test
    public void attributionGetsTheTutorialCompletion() {
        AppsFlyerLib.getInstance().setDebugLog(true);
        start();
        AppsFlyerUtils.trackTutorialCompletion();
        // eventValue is a JSON string nested inside the JSON, hence the escaped quotes; it must
        // hold af_success set to true.
        await("event", loggedMatching("AppsFlyer_4.8.13",
                "data: .*\"eventValue\":\"\\{\\\\\"af_success\\\\\":true\\}\".*\"eventName\":\"af_tutorial_completion\".*"));
    }

    @Test
    public void crashReportsCarryKeysLogAndUser() {
        CrashlyticsUtils.setIntForKey("stage", 3);
        CrashlyticsUtils.setStringForKey("scene", "kitchen");
        CrashlyticsUtils.setLog("boss appeared");
        CrashlyticsUtils.setUserId("u-42");
        IllegalArgumentException e = new IllegalArgumentException("not registered");
        Crashlytics.logException(e);
        ShadowLog.LogItem report = ShadowLog.getLogsForTag("Crashlytics").get(0);
        // No activity is started: the helpers feed Crashlytics directly, and the report carries
        // the user, the keys in the order they were set and the log line in one message.
        assertEquals("report: user u-42, keys {stage=3, scene=kitchen}, log [boss appeared]", report.msg);
        // The report must carry the very exception passed in, not a copy.
        assertSame(e, report.throwable);
    }
}
