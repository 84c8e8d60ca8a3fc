/*
 * Starts the game and the Java-side managers that native code calls into. onCreate lets
 * Cocos2dxActivity set up first, then creates the notification channel, analytics, attribution,
 * ads, sign-in, AWS and purchase managers. Afterwards the purchase manager follows resume, pause
 * and destroy; activity results go to it first and only then to sharing and sign-in; permission
 * results go to PermissionManager.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;

import jp.welmefen.cocos2dxutils.AppsFlyerUtils;
import jp.welmefen.cocos2dxutils.AwsForBackupManager;
import jp.welmefen.cocos2dxutils.AwsForPairingManager;
import jp.welmefen.cocos2dxutils.AwsManager;
import jp.welmefen.cocos2dxutils.GAUtils;
import jp.welmefen.cocos2dxutils.GooglePlusManager;
import jp.welmefen.cocos2dxutils.ImageUtils;
import jp.welmefen.cocos2dxutils.LocalNotificationReceiver;
import jp.welmefen.cocos2dxutils.PermissionManager;
import jp.welmefen.cocos2dxutils.PurchaseManager;
import jp.welmefen.cocos2dxutils.SNSShare;
import jp.welmefen.cocos2dxutils.TapjoyManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: the engine loads the native game, and this creates the Java-side managers
 * that native code calls, and forwards results to them.
 */
public class AppActivity extends Cocos2dxActivity {
    private SNSShare snsShare;
    // ImageUtils' handler holds it only weakly
    private ImageUtils imageUtils;
    private GooglePlusManager googlePlusManager;
    private PurchaseManager purchaseManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first, so the engine's activity setup is complete before any manager constructor
        // executes.
        super.onCreate(savedInstanceState);
        LocalNotificationReceiver.CreateChannel(this);
        snsShare = new SNSShare();
        imageUtils = new ImageUtils();
        GAUtils.initGA(this);
        // Made without keeping a reference; the tests reach such managers, for example AwsManager,
        // through static methods.
        new AppsFlyerUtils(this);
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, this).startTracking(getApplication());
        new TapjoyManager();
        googlePlusManager = new GooglePlusManager();
        new AwsManager(this);
        new AwsForBackupManager(this);
        new AwsForPairingManager(this);
        purchaseManager = new PurchaseManager();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // true only when the billing helper did not take the result
        if (!purchaseManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // Reached only when purchaseManager's call returns true; sharing and then sign-in each
        // receive the same result.
        snsShare.onActivityResult(requestCode, resultCode, data);
        googlePlusManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        purchaseManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        purchaseManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposed after super.onDestroy, once the activity itself has finished its teardown.
        purchaseManager.dispose();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
