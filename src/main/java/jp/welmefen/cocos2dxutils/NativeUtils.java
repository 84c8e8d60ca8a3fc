/*
 * Offers static helpers that native game code calls to open a mail app, build a text summary of
 * the OS and app versions, and copy text to the clipboard. Each helper gets its activity from the
 * Cocos2dx context at call time.
 */
package jp.welmefen.cocos2dxutils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import org.cocos2dx.lib.Cocos2dxActivity;

public class NativeUtils {

    // 外部アプリのメーラを開く
    public static void openMailer(String title, String body, String recipient) {
        final String scheme = "mailto"; // メールスキーム
        final String mailTo = recipient;  // 宛先
        // A recipient "support" gives "mailto:support"; the recipient is not encoded.
        Uri uri = Uri.parse(scheme + ':' + mailTo);
        // ACTION_SENDTO with a mailto URI limits the choice to email apps.
        Intent mailer = new Intent(Intent.ACTION_SENDTO, uri); // メール送信動作スタート
        mailer.putExtra(Intent.EXTRA_SUBJECT,title); // タイトル
        mailer.putExtra(Intent.EXTRA_TEXT,body); // 本文
        // ActivityにStartさせる
        Activity activity = (Activity) Cocos2dxActivity.getContext();
        try {
            activity.startActivity(mailer);
        } catch (ActivityNotFoundException e) {
            Log.e("NativeUtil", "no mailer", e);
        }
    }

    // Androidのバージョン、バージョンコードを取得
    public static String getSystemData(){
        Activity activity = (Activity) Cocos2dxActivity.getContext();

        // Produces, for example, "OS: Android\nOS Version: 33\nAppVersion: 12, 1.2.0". The OS
        // version is the API level, not the release name.
        String systemData = "";
        systemData += "OS: Android" + "\n";
        systemData += "OS Version: " + Build.VERSION.SDK_INT + "\n";
        systemData += "AppVersion: " + getVersionCode(activity) + ", " + getVersionName(activity);
        return systemData;
    }

    public static int getVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // versionCode用の変数
        int versionCode = 0;
        try {
            versionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // versionName用の変数
        String versionName = "";
        try {
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    // クリップボードにコピー
    public static void copyToClipboard(final String text) {
        Log.d("NativeUtil", "copy text");

        final Activity activity = (Activity) Cocos2dxActivity.getContext();
        // The clipboard and the toast are handled on the UI thread, so this can be called from the
        // game thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText("text", text));
                Toast.makeText(activity, "backupId copied", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
