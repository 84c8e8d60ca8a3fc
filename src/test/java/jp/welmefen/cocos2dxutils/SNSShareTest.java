/*
 * Checks the sharing call: it builds an ACTION_SEND intent started for a result, attaches an image
 * through the app's provider URI when a path is given, asks for storage permission when it is
 * missing, and reports the outcome to the native side. awaitShare polls the main looper until a
 * screen has been started for a result and then takes it off the queue. The image, dialog and
 * permission helpers come from ImageUtilsTest.
 */
package jp.welmefen.cocos2dxutils;

import static jp.welmefen.cocos2dxutils.ImageUtilsTest.STORAGE;
import static jp.welmefen.cocos2dxutils.ImageUtilsTest.awaitDialog;
import static jp.welmefen.cocos2dxutils.ImageUtilsTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class SNSShareTest extends GameTest {

    IntentForResult awaitShare() {
        // Peeking first leaves the queue alone while waiting; only the final get removes the
        // screen.
        await("share intent", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void sharesTheCopiedImageAndReportsTheResult() throws Exception {
        start();
        File source = image(app.getCacheDir(), "score.png");
        SNSShare.postSNS("ハイスコア!", source.getPath(), false);
        IntentForResult share = awaitShare();
        assertEquals(7777, share.requestCode);
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertEquals("image/png", share.intent.getType());
        assertEquals("ハイスコア!", share.intent.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is offered under the provider's pictures path rather than as the cache file,
        // so the share works from a copy in Pictures.
        assertEquals("content://jp.welmefen.huntcook.provider/pictures/score.png", stream.toString());

        // back within four seconds: the result code as it is
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
        awaitNative("shareCallback(0)");
        // back later: counted as shared
        SNSShare.postSNS("テキストだけ", null, false);
        share = awaitShare();
        assertEquals("text/plain", share.intent.getType());
        // Without an image path the intent is plain text and carries no stream.
        assertNull(share.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        Thread.sleep(4100); // the app reads the real clock
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
        // RESULT_OK is -1, so shareCallback(-1) means the late cancel counts as a successful
        // share.
        awaitNative("shareCallback(-1)");
    }

    @Test
    public void withoutTwitterItOffersTheInstall() throws Exception {
        start();
        // With activity checking on, an intent nothing in the sandbox can handle does not resolve,
        // so with the Twitter flag set the app offers the install in a dialog.
        shadowOf(app).checkActivities(true);
        SNSShare.postSNS("ツイート", image(app.getCacheDir(), "t.png").getPath(), true);
        awaitDialog(app.getString(jp.welmefen.huntcook.R.string.reward_share_body));
    }

    @Test
    public void anUnreadableImageIsAnIoError() {
        start();
        SNSShare.postSNS("x", new File(app.getCacheDir(), "none.png").getPath(), false);
        // A missing image is reported to the native side as ioError().
        awaitNative("ioError()");
    }

    @Test
    public void withoutPermissionItAsksThenResumesOrRefuses() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        start();
        SNSShare.postSNS("ハイスコア!", image(app.getCacheDir(), "p.png").getPath(), false);
        // Sharing asks under request code 1, where saving uses 2.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The permission screen is removed from the queue so that awaitShare later finds only the
        // share intent.
        shadowOf(activity).getNextStartedActivityForResult(); // the permission screen
        activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        awaitDialog("この機能を使うには、\nこのアプリのストレージの許可を\nオンにする必要があります。");

        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The granted result resumes the held share with its original text.
        assertEquals("ハイスコア!", awaitShare().intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
