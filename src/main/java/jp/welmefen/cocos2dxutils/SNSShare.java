/*
 * Shares a message, with an optional image, through an ACTION_SEND intent. postSNS checks storage
 * permission, records the Twitter choice and posts code 3 to a Handler. startShare shows a
 * progress dialog and starts a thread that copies the image into the public Pictures directory.
 * That thread posts code 4, which runs finishShare to build and launch the intent, or code 5,
 * which runs onShareFailed to report ioError to native code. State passes between these steps
 * through static fields, so a second share started before the first finishes overwrites them.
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

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import jp.welmefen.huntcook.R;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SNSShare{

    private static String shareText;
    private static String imagePath;
    private static long shareStartTime;
    private static boolean useTwitter;
    private static File savedFile;
    private static Activity activity;
    private static NativeMsgHandler msgHandler;

    private static ProgressDialog progressDialog;
    /**
     * Matched in onActivityResult, so results for other requests are ignored.
     */
    private static int shareRequestCode = 7777;

    public SNSShare() {
        activity = (Activity) Cocos2dxActivity.getContext();
        msgHandler = new NativeMsgHandler(this);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != shareRequestCode)
            return;

        long currentTime = System.currentTimeMillis();
        long dt = currentTime - shareStartTime;
        // Example: returning after 5000 ms reports RESULT_OK whatever resultCode was. Returning
        // after 2000 ms passes resultCode through unchanged.
        if (dt > 4*1000) {
            // 4秒以上経っていればシェア完了
            shareCallback(Activity.RESULT_OK);
        } else {
            // それ以外は結果コードをそのまま返す
            shareCallback(resultCode);
        }
    }

    public static native void shareCallback(int result);

    /**
     * SNSへの投稿時に呼ばれます
     */
    public static void postSNS(final String message, final String imagePath, boolean isTwitter) {
        // permission check
        if (!PermissionManager.verifyStoragePermissionForSNSShare(activity, message, imagePath))
            return;

        // Reset first so that a text-only share does not attach the file saved by an earlier
        // share.
        savedFile = null;
        SNSShare.imagePath = null;
        useTwitter = isTwitter;

        Log.d("HuntCook_SNS_Share", "call postSNS");
        
        Bundle b = new Bundle();
        b.putString("message", message);
        // The key is only present when an image is given. startShare then reads null and SaveFile
        // skips the image step.
        if (null != imagePath)
            b.putString("imagePath", imagePath);
        Message msg = new Message();
        msg.what = 3;
        msg.setData(b);
        msgHandler.sendMessage(msg);
    }

    static class NativeMsgHandler extends Handler {
        /**
         * Held weakly, so the handler does not keep the SNSShare instance alive.
         */
        private final WeakReference<SNSShare> shareRef;

        NativeMsgHandler(SNSShare share) {
            this.shareRef = new WeakReference<SNSShare>(share);
        }

        public void handleMessage(Message msg) {
            Log.d("HuntCook_SNS_Share", "call handleMessage msg is " + msg.what);

            SNSShare share = shareRef.get();
            switch(msg.what)
            {
                case 3:
                    share.startShare(msg.getData());
                    break;
                case 4:
                    share.finishShare();
                    break;
                case 5:
                    share.onShareFailed();
                    break;
                default:break;
            }
        }
    }

    /**
     * Runs on a background thread. It reads the static imagePath that startShare set before
     * starting it, and reports back only through msgHandler messages.
     */
    private static class SaveFile implements Runnable {
        public void run() {
            Log.d("HuntCook_SNS_Share", "call postSNSviaIntent Start mImagePath is " + imagePath);

            // イメージ情報の準備
            if (null != imagePath && imagePath.length() > 0)
            {
                byte[] buffer;
                try {
                    Log.d("HuntCook_SNS_Share", "call postSNSviaIntent start readFileToByte");
                    // The whole file is read into memory before anything is written.
                    buffer = readFileToByte(imagePath);

                    Log.d("HuntCook_SNS_Share", "call postSNSviaIntent end readFileToByte");
                } catch (Exception e) {
                    Log.e("Debug", "error 1 :" + e.getMessage());
                    Message msg = new Message();
                    // Code 5 makes the handler call onShareFailed, which dismisses the dialog and
                    // calls ioError.
                    msg.what = 5;
                    msgHandler.sendMessage(msg);
                    return;
                }

                File filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                String filename = new File(imagePath).getName();
                // Keeps the source file name. An existing file with that name in Pictures is
                // overwritten by the stream below.
                savedFile = new File( filepath, filename);

                Log.d("HuntCook_SNS_Share", "call postSNSviaIntent SavePath is" + savedFile);

                if (!filepath.exists()) {
                    filepath.mkdir();
                }

                Log.d("HuntCook_SNS_Share", "call postSNSviaIntent write start");

                try {
                    FileOutputStream fos = new FileOutputStream(savedFile);
                    try {
                        fos.write(buffer);
                    } finally {
                        fos.close();
                    }
                } catch (Exception e) {
                    Log.e("Debug", "error 2 : " + e.getMessage());
                    Message msg = new Message();
                    msg.what = 5;
                    msgHandler.sendMessage(msg);
                    return;
                }

                Log.d("HuntCook_SNS_Share", "call postSNSviaIntent write end");
            }

            Log.d("HuntCook_SNS_Share", "call postSNSviaIntent End");
            Message msg = new Message();
            // Also reached with no image. savedFile is then still null, so finishShare sends text
            // only.
            msg.what = 4;
            msgHandler.sendMessage(msg);
        }
    }

    public void startShare(Bundle b) {
        shareText = b.getString("message");
        imagePath = b.getString("imagePath");

        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(R.string.progress_title);
        progressDialog.setMessage("Now Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // Started after the fields above are set, so SaveFile sees this share's image path.
        Thread saveFileThread = new Thread(new SaveFile());
        saveFileThread.start();
    }

    public void finishShare() {
        progressDialog.dismiss();

        // createIntentToSharePhoto
        // NOTE: 暗黙的Intentを使うので投稿先アプリがなければActivityが無い事になってErrorがでる。
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, shareText);
        // 画像が無ければテキストのみ投稿する
        if (null != savedFile) {
            // The authority is the package name plus ".provider". It must match a FileProvider
            // declared for the app, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", savedFile);
            i.setType("image/png");
            i.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            i.setType("text/plain");
        }

        if (useTwitter) {
            // Restricting to the Twitter app makes startActivityForResult throw when that app is
            // missing. The catch below handles this, and also the case where no app accepts a
            // non-Twitter share.
            i.setPackage("com.twitter.android");
        }

        // Recorded just before launching, so onActivityResult measures the time spent in the
        // target app.
        shareStartTime = System.currentTimeMillis();

        try {
            activity.startActivityForResult(i, shareRequestCode);
        } catch (Exception e) {
            // Twitterアプリインストールしろってアラートを出す
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.reward_share_title)
                    .setMessage(R.string.reward_share_body)
                    .setPositiveButton(R.string.reward_share_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlog, int id) {
                            // Opens the store page for the Twitter app when the user accepts.
                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.twitter.android");
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            activity.startActivity(i);
                        }
                    })
                    .setNegativeButton(R.string.reward_share_cancel, null)
                    .show();
            Log.d("Hoge", e.toString());
        }
    }

    public void onShareFailed() {
        progressDialog.dismiss();
        ioError();
    }

    public static void permissionDenied() {
        // Posted to the UI thread so it can be called from any thread. It dismisses the progress
        // dialog if one exists, then offers to open this app's settings page.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (null != progressDialog)
                    progressDialog.dismiss();

                new AlertDialog.Builder(activity)
                        .setTitle("エラー")
                        .setMessage("この機能を使うには、\nこのアプリのストレージの許可を\nオンにする必要があります。")
                        .setPositiveButton("設定へ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                activity.startActivity(intent);
                            }
                        })
                        .setNegativeButton("キャンセル", null)
                        .show();
            }
        });
    }

    private native void ioError();

    // イメージのバイナリを読み込む.
    private static byte[] readFileToByte(String filePath) throws Exception {
        // A one-byte buffer copies one byte per loop. read returns -1 at end of file, which ends
        // the loop.
        byte[] buffer = new byte[1];
        FileInputStream fis = new FileInputStream(filePath);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            while ( fis.read(buffer) > 0 ){
                baos.write(buffer);
            }
        } finally {
            fis.close();
        }
        baos.close();
        return baos.toByteArray();
    }
}
