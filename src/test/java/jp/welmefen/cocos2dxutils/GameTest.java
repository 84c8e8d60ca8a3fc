package jp.welmefen.cocos2dxutils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import aws.AwsStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import com.android.vending.billing.InAppBillingService;
import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Every test class shares this one Robolectric set-up (robolectric.properties), and so one sandbox. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
    protected Application app;
    protected ActivityController<AppActivity> game;
    protected AppActivity activity;
    protected InAppBillingService billing;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the Play Store's billing service, as binding reaches it on a phone
        billing = new InAppBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        // On a device the public Pictures folder lies in external storage, where FileProvider
        // looks; one folder for every test, as FileProvider keeps the root it found first.
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(SDCARD.toPath());
        File[] pictures = new File(SDCARD, Environment.DIRECTORY_PICTURES).listFiles();
        for (File picture : pictures == null ? new File[0] : pictures) {
            picture.delete();
        }
        AwsStandIn.start(); // once: the AWS services' stand-in, where the pom points the SDK
    }

    protected AppActivity start() {
        game = Robolectric.buildActivity(AppActivity.class).setup();
        activity = game.get();
        return activity;
    }

    /** What the native stand-in received, oldest first. */
    protected static List<String> nativeCalls() {
        return nativeCalls("");
    }

    /** The calls whose names match (other managers also hear from the game at start). */
    protected static List<String> nativeCalls(String names) {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeGame")) {
            if (Pattern.compile(names).matcher(item.msg).lookingAt()) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    /** How many times the tag logged exactly this message. */
    protected static long logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.equals(message)).count();
    }

    /** Runs the main looper until the condition holds; fails after about ten seconds. */
    protected static void await(String what, BooleanSupplier condition) {
        // Counted, not timed: Robolectric's clock only moves when a test moves it.
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            assertTrue("never came: " + what + "; native calls: " + nativeCalls(), tries < 2000);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void awaitNative(String call) {
        await(call, () -> nativeCalls().contains(call));
    }
}
