/*
 * Copies an image file into the public Pictures directory as a new PNG file and tells the media
 * scanner about it. saveImage first checks storage permission through PermissionManager, which can
 * call saveImage again once permission is granted, and then posts message 3 to a handler. The
 * handler runs startSave, which shows a spinner and starts a SaveFile worker thread. The worker
 * reads the source, writes the copy, broadcasts a scan request and posts 4 for success or 5 for
 * failure, and the handler then closes the spinner and shows a result dialog. The static fields
 * carry state between the calling thread, the handler and the worker.
 */
package jp.welmefen.cocos2dxutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import jp.welmefen.huntcook.R;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ImageUtils {
    private static Activity activity;
    private static ProgressDialog progressDialog;
    /**
     * Created in the constructor, so it is bound to that thread's Looper. Message 3 starts a save,
     * 4 reports success and 5 reports failure.
     */
    private static NativeMsgHandler handler;
    private static String message;
    /**
     * Set by startSave and read by the worker thread.
     */
    private static String imagePath;
    private static File savedFile;

    /**
     * Must run before saveImage, which uses both activity and handler.
     */
    public ImageUtils() {
        activity = (Activity) Cocos2dxActivity.getContext();
        handler  = new NativeMsgHandler(this);
    }

    public static void saveImage(String path){
        // When permission is missing, the path is stored and a request is made; PermissionManager
        // calls saveImage again with that path once the result is a grant.
        if (!PermissionManager.verifyStoragePermissionForImage(activity, path)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("imagePath",path);
        Message msg = new Message();
        // What 3 sends the path to startSave on the handler's thread, where the dialog is created.
        msg.what=3;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    public void  startSave(Bundle bundle){
        message=bundle.getString("message");
        imagePath=bundle.getString("imagePath");

        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(R.string.progress_title);
        progressDialog.setMessage("Now Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner stays until the worker's message 4 or 5 dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // File I/O runs on a separate thread so the handler thread can keep showing the spinner.
        new Thread(new ImageUtils.SaveFile()).start();
    }

    public void onSaveSucceeded(){
        //progressDialogを閉じる
        progressDialog.dismiss();

        // show success dialog
        new AlertDialog.Builder(activity)
                .setTitle(R.string.image_save_title)
                .setMessage(R.string.image_save_success)
                .setPositiveButton("OK", null)
                .show();
    }

    public void onSaveFailed(){
        progressDialog.dismiss();

        // show failure dialog
        new AlertDialog.Builder(activity)
                .setTitle(R.string.image_save_title)
                .setMessage(R.string.image_save_failed)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void permissionDenied(){
        // Posted to the UI thread because it is called from the permission-result callback; it
        // also closes a spinner left from an earlier save.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null){
                    progressDialog.dismiss();
                }
                new AlertDialog.Builder(activity)
                        .setTitle("エラー")
                        .setMessage("この機能を使うには、\nこのアプリのストレージの許可を\nオンにする必要があります。")
                        .setPositiveButton("設定へ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // Opens this app's settings page through a "package:" URI built
                                // from the package name.
                                Uri uri = Uri.parse("package:" + activity.getPackageName());
                                intent.setData(uri);
                                activity.startActivity(intent);
                            }
                        })
                        .setNegativeButton("キャンセル", null)
                        .show();
            }
        });
    }

    private static byte[] readFileToByte (String fileName) throws Exception {

        // A one-byte buffer, so each loop pass copies one byte.
        byte[] buffer = new byte[1];

        FileInputStream fis = new FileInputStream (fileName);
        ByteArrayOutputStream bos = new ByteArrayOutputStream ();

        try {
            // read returns -1 at end of file, which ends the loop. A 3-byte file takes three reads
            // of 1 byte, and the fourth read returns -1, giving a 3-byte array.
            while (fis.read (buffer) > 0) {
                bos.write (buffer);
            }
        } finally {
            // The input is closed even when a read throws; the exception still reaches the caller.
            fis.close ();
        }

        bos.close ();

        return bos.toByteArray ();
    }

    private static class SaveFile implements Runnable{
        public void run() {

            // An empty path skips reading and writing and falls through to message 4, so the
            // success dialog is shown.
            if(imagePath.length() > 0){
                byte[] fileBinary = null;
                try{
                    fileBinary = readFileToByte(imagePath);
                } catch(Exception e){
                    Log.e("Debug", "error 1 :" + e.getMessage());
                    Message msg = new Message();
                    msg.what=5;
                    handler.sendMessage(msg);
                    return;
                }

                File pictureDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // The name is "screenshot-" plus the current epoch milliseconds, ending in .png
                // whatever the source format is.
                String fileName = "screenshot-" + System.currentTimeMillis() + ".png";
                savedFile = new File(pictureDirectory, fileName);

                Log.d("HuntCook_ImageUtils", "call postSNSviaIntent SavePath is" + savedFile);

                if(!pictureDirectory.exists()) {
                    // mkdir creates only the last directory level.
                    pictureDirectory.mkdir();
                }

                Log.d("HuntCook_ImageUtils", "call postSNSviaIntent write start");
                try{
                    FileOutputStream output = new FileOutputStream(savedFile);
                    try {
                        output.write(fileBinary);
                    } finally {
                        output.close();
                    }

                    // ギャラリーに保存する。
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(savedFile));
                    // The scan broadcast asks the media scanner to index the new file so gallery
                    // apps can list it.
                    activity.sendBroadcast(mediaScanIntent);

                }catch(Exception e){
                    Log.e("Debug", "error 2 : " + e.getMessage());
                    Message msg = new Message();
                    msg.what=5;
                    handler.sendMessage(msg);
                    return;
                }
                Log.d("HuntCook_ImageUtils", "call postSNSviaIntent write end");
            }

            Log.d("HuntCook_ImageUtils", "call postSNSviaIntent End");

            Message msg = new Message();
            msg.what=4;
            handler.sendMessage(msg);
        }
    }

    static class NativeMsgHandler extends Handler {

        /**
         * Held weakly, so the handler does not keep the ImageUtils instance alive.
         */
        private final WeakReference<ImageUtils> mImageUtilsRef;

        NativeMsgHandler(ImageUtils _nativeUtil) {
            mImageUtilsRef = new WeakReference<>(_nativeUtil);
        }

        @Override
        public void handleMessage(Message msg) {
            final ImageUtils nativeDelegate = mImageUtilsRef.get();

            // What values other than 3, 4 and 5 are ignored.
            switch (msg.what){
                case 3:
                    nativeDelegate.startSave(msg.getData());
                    break;
                case 4:
                    nativeDelegate.onSaveSucceeded();
                    break;
                case 5:
                    nativeDelegate.onSaveFailed();
                    break;
            }
        }
    }
}
