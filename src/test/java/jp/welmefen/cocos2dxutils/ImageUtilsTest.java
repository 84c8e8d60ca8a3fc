/*
 * Checks that saving an image copies it into the public Pictures folder, reports the outcome in an
 * alert dialog, and holds the save while storage permission is missing. The base class empties
 * that folder before each test, so pictures() counts only this test's copies. image() writes a
 * small file into the cache, and awaitDialog polls until the newest alert shows the exact message.
 * The helpers are static so the sharing tests can reuse them.
 */
package jp.welmefen.cocos2dxutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

public class ImageUtilsTest extends GameTest {
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static File image(File dir, String name) throws Exception {
        File file = new File(dir, name);
        // Seven bytes opening like a PNG signature followed by filler; only a byte-for-byte equal
        // copy is checked, never that it decodes.
        Files.write(file.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        return file;
    }

    static void awaitDialog(String message) {
        // Only the latest dialog is checked, so an older one with the same text does not count;
        // String.valueOf turns a missing message into "null", which matches no expected text.
        await("dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    File[] pictures() {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // listFiles gives null while the folder does not exist yet, which counts as no pictures.
        return files == null ? new File[0] : files;
    }

    @Test
    public void savesACopyInPicturesAndSaysSo() throws Exception {
        start();
        File source = image(app.getCacheDir(), "shot.png");
        ImageUtils.saveImage(source.getPath());
        awaitDialog(app.getString(jp.welmefen.huntcook.R.string.image_save_success));
        assertEquals(1, pictures().length);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(pictures()[0].toPath()));
    }

    @Test
    public void aMissingFileFails() {
        start();
        ImageUtils.saveImage(new File(app.getCacheDir(), "none.png").getPath());
        awaitDialog(app.getString(jp.welmefen.huntcook.R.string.image_save_failed));
        // A missing source gives the failure dialog and must leave nothing behind in Pictures.
        assertEquals(0, pictures().length);
    }

    @Test
    public void withoutPermissionItAsksThenResumesOrRefuses() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        start();
        File source = image(app.getCacheDir(), "shot.png");
        ImageUtils.saveImage(source.getPath());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The save is held back: the activity records one request, code 2, for both storage
        // permissions.
        assertEquals(2, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);

        // The denied result goes straight to the activity; the refusal dialog appears and nothing
        // is copied.
        activity.onRequestPermissionsResult(2, STORAGE, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        awaitDialog("この機能を使うには、\nこのアプリのストレージの許可を\nオンにする必要があります。");
        assertEquals(0, pictures().length);

        shadowOf(app).grantPermissions(STORAGE);
        // The shadow must grant the permissions before the granted result arrives; the held save
        // then resumes without another saveImage call.
        activity.onRequestPermissionsResult(2, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        awaitDialog(app.getString(jp.welmefen.huntcook.R.string.image_save_success));
        assertEquals(1, pictures().length);
    }
}
