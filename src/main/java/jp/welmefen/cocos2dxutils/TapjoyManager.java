/*
 * Connects to Tapjoy at construction and drives one offerwall placement for the game's native
 * code. A successful connect reports to setDidConnected and requests offerwall content, and
 * onContentReady then calls didLoad. showOfferwall and canShow both require the content to be
 * available and ready. When the wall closes, check reads the currency balance and passes any
 * positive balance to earnCurrency, and wallClosed tells native code. The static methods use the
 * placement and instance set by the constructor, so it must run first.
 */
package jp.welmefen.cocos2dxutils;

import android.app.Activity;
import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

import org.cocos2dx.lib.Cocos2dxActivity;

public class TapjoyManager implements TJPlacementListener{

    private static Activity activity;
    private static TapjoyManager instance;
    private static TJPlacement offerwallPlacement;

    public TapjoyManager() {
        activity = (Activity) Cocos2dxActivity.getContext();
        instance = this;
        // This object is the listener, so placement events arrive at the override methods below.
        offerwallPlacement = new TJPlacement(activity, "offerwall_in_diashop", this);
        connectTapjoy();
        Tapjoy.setGcmSender("YOUR_GCM_SENDER_ID");
    }

    private void connectTapjoy() {
        // 接続ハッシュテーブル
        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
        // デバッグ用フラグ（問題が無ければfalse）
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "false");

        Tapjoy.connect(activity,
                "YOUR_TAPJOY_SDK_KEY", // Dash上の接続コード
                connectFlags,
                new TJConnectListener() {
                    @Override
                    public void onConnectSuccess() {
                        // 成功を通知
                        instance.setDidConnected(true);
                        // 成功したらオファーウォール取得開始
                        loadOfferwall();
                    }
                    @Override
                    public void onConnectFailure() {
                        // 失敗を通知
                        instance.setDidConnected(false);
                    }
                });
    }

    /**
     * オファーウォールを要求する.
     */
    public static void loadOfferwall() {
        offerwallPlacement.requestContent();
    }

    /**
     * 表示可能なら表示する.
     */
    public static void showOfferwall() {
        // Both checks must pass. Otherwise the call does nothing and native code is not told.
        if (offerwallPlacement.isContentAvailable() && offerwallPlacement.isContentReady()) {
            offerwallPlacement.showContent();
        }
    }

    /**
     * 通貨を消費する
     */
    public static void spendCurrency(int amount) {
        // Both outcomes are only logged. Native code gets no result from spending.
        Tapjoy.spendCurrency(amount, new TJSpendCurrencyListener() {
            @Override
            public void onSpendCurrencyResponse(String currencyName, int balance) {
                // 成功時
                Log.d("TapjoyManager", "spendCurrency returned " + currencyName + ":" + balance);
            }
            @Override
            public void onSpendCurrencyResponseFailure(String error) {
                // エラー処理
                Log.d("TapjoyManager", "spendCurrency error: " + error);
            }
        });
    }

    /**
     * 通貨残高を確認し、残高があれば付与する.
     */
    public static void check() {
        Log.d("TapjoyManager", "TapjoyManager check");

        Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
            @Override
            public void onGetCurrencyBalanceResponse(String currencyName, int currencyBalance) {
                // 成功時
                Log.d("TapjoyManager", "getCurrencyBalance returned " + currencyName + ":" + currencyBalance);
                // トロフィー付与
                if (currencyBalance > 0) {
                    // The whole balance is passed at once. Example: a balance of 30 gives
                    // earnCurrency(30), while a balance of 0 or a failed query grants nothing.
                    // check does not spend the balance, so an unspent balance is reported again on
                    // the next check.
                    instance.earnCurrency(currencyBalance);
                }
            }
            @Override
            public void onGetCurrencyBalanceResponseFailure(String error) {
                // エラー処理
                Log.d("TapjoyManager", "getCurrencyBalance error: " + error);
            }
        });

    }

    private native void earnCurrency(int trophy);
    private native void setDidConnected(boolean result);
    private native void didLoad();
    private native void wallClosed();

    @Override
    public void onClick(TJPlacement tjPlacement) {
        // ignored
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) {
        // オファーウォール取得完了で呼び出し
        Log.d("TapjoyManager", "onContentReady");
        instance.didLoad();
    }

    @Override
    public void onRequestSuccess(TJPlacement tjPlacement) {
        Log.d("TapjoyManager", "onRequestSuccess");
    }

    @Override
    public void onRequestFailure(TJPlacement tjPlacement, TJError error) {
        // ignored
    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement) {
        // 広告が閉じられた場合の処理
        check();
        instance.wallClosed();
    }

    @Override
    public void onContentShow(TJPlacement tjPlacement) {
        // ignored
    }

    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {
        // ignored
    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
        // ignored
    }

    /**
     * オファーウォールが表示可能かどうかを返す.
     */
    public static boolean canShow() {
        // Uses the same condition as showOfferwall, so true means a following showOfferwall call
        // will try to show content.
        boolean result = false;
        if (offerwallPlacement.isContentAvailable() && offerwallPlacement.isContentReady()) {
            result = true;
        }
        Log.d("TapjoyManager", "canShow is " + result);
        return result;
    }
}
