/*
 * Guards the storage-permission features, SNS sharing and image saving. Before either runs, the
 * verify methods save the text and path and check WRITE_EXTERNAL_STORAGE. If it is missing, they
 * request both storage permissions under code 1 (share) or 2 (image). When
 * onRequestPermissionsResult receives the outcome, it replays the saved action on a grant or shows
 * that feature's denial dialog.
 */
package jp.welmefen.cocos2dxutils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class PermissionManager {

    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Only one pending share or image can be held at a time, and each verify call overwrites what
     * it sets. The image path stores the path but leaves pendingShareText unchanged.
     */
    private static String pendingShareText = "";
    private static String pendingImagePath = "";

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean fileWritePermissionGranted = false;

        // Only the WRITE_EXTERNAL_STORAGE result decides the outcome; READ is logged and ignored.
        // Empty results, such as an interrupted request, count as denied.
        for (int i = 0 ; i < grantResults.length;i++) {
            final String permission = permissions[i];
            final int permissionGrantResult = grantResults[i];
            Log.d("PermissionManager", "permission: " + permission + " is " + permissionGrantResult);

            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                fileWritePermissionGranted = permissionGrantResult == PackageManager.PERMISSION_GRANTED;
            }
        }

        switch (requestCode){
            case 1: // SNS投稿
                if (fileWritePermissionGranted) {
                    // Replays the share with the saved text and path.
                    SNSShare.postSNS(pendingShareText, pendingImagePath, false);
                } else {
                    SNSShare.permissionDenied();
                }
                break;
            case 2: // 画像保存
                if (fileWritePermissionGranted) {
                    // saveImage checks permission again, finds it granted this time, and continues
                    // with the save.
                    ImageUtils.saveImage(pendingImagePath);
                } else {
                    ImageUtils.permissionDenied();
                }
                break;
            default:
                // 何もしない
                break;
        }
    }

    public static boolean verifyStoragePermissionForSNSShare(Activity activity, String message, String path) {
        pendingShareText = message;
        pendingImagePath = path;
        return verifyStoragePermissions(activity, 1);
    }

    public static boolean verifyStoragePermissionForImage(Activity activity, String path) {
        pendingImagePath = path;
        return verifyStoragePermissions(activity, 2);
    }

    /**
     * Returns true only when permission is already granted. False means a request has started, so
     * the caller must stop; the outcome arrives later in onRequestPermissionsResult.
     */
    public static boolean verifyStoragePermissions(Activity activity, int requestCode) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Log.d("PermissionManager", "verifyStoragePermissions permission is : " + permission);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, storagePermissions, requestCode);

            return false;
        }

        return true;
    }
}
