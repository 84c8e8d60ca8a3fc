/*
 * Connects the game's native code to in-app billing through an IabHelper. The constructor starts
 * billing setup. On success it queries owned items: purchases whose item type matches "inapp" go
 * into restorePurchases, and their SKUs are posted to restoreCallback on the GL thread. Native
 * calls to requestPurchasing and requestConsuming set the static inPurchase flag and post a
 * message to a Handler. The Handler then runs purchase or consume. The purchase listener stores
 * lastPurchase and reports the result through purchaseCallback. The static entry points all reach
 * the instance saved by the constructor, so one must be built before any of them is used.
 */
package jp.welmefen.cocos2dxutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.List;

import jp.welmefen.huntcook.InAppPurchase.util.IabHelper;
import jp.welmefen.huntcook.InAppPurchase.util.IabResult;
import jp.welmefen.huntcook.InAppPurchase.util.Inventory;
import jp.welmefen.huntcook.InAppPurchase.util.Purchase;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;

public class PurchaseManager {
    /**
     * Statics are overwritten by each constructed instance, so the last PurchaseManager built owns
     * the activity, handler and instance used by the static entry points.
     */
    private static Cocos2dxActivity cocosActivity;
    private static Activity activity;
    private static PurchaseManager instance;
    public List<String> productIds;
    private static NativeMsgHandler msgHandler;
    private boolean purchaseStarted = false;
    private boolean billingReady = false;
    /**
     * Static because the static request methods set it. When it is set, onResume clears it instead
     * of querying inventory, so the resume that follows the purchase screen does not start a
     * query.
     */
    private static boolean inPurchase = false;

    private Purchase lastPurchase; // 継続されていない最後購入した商品
    private List<Purchase> restorePurchases; // 購入済み商品一覧のリスト（リストアでしか使わないので、リストア直後の1回のみ値が入る。他の関数調べるなら注意）

    /**
     * Set to null by dispose. Every listener checks for null first, so callbacks arriving after
     * disposal do nothing.
     */
    IabHelper billingHelper;

    public PurchaseManager() {
        cocosActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        // The same context is kept twice: the Cocos2dxActivity reference is needed for
        // runOnGLThread, and the plain Activity is passed to the billing helper and purchase flow.
        activity = (Activity) Cocos2dxActivity.getContext();
        instance = this;
        productIds = new ArrayList<>();
        msgHandler = new NativeMsgHandler();

        // 課金APIの初期化
        billingHelper = new IabHelper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        // Setup is asynchronous. Until this listener runs and the inventory query finishes,
        // restorePurchases stays null.
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d("PurchaseManager", "------Setup finished------");

                // Covers dispose having run before setup completed.
                if (billingHelper == null) {
                    return;
                }

                if (!result.isSuccess()) {
                    logMessage("----Problem setting up in-app billing---: " + result);
                    return;
                }

                if (result.isFailure()) {
                    return;
                }

                Log.d("PurchaseManager", "Setup successful. Querying inventory.");
                // The inventory query starts only after a successful setup. Its result fills
                // restorePurchases, which consume searches.
                billingHelper.queryInventoryAsync(queryListener);
            }

            private void logMessage(String s) {
                Log.d("PurchaseManager", s);
            }
        });


    }

    /**
     * Returns the most recently constructed instance, or null if the constructor has not run yet.
     */
    public static PurchaseManager getPurchaseManager() {
        return instance;
    }

    /**
     * 在庫照会の終了時に呼ばれる
     */
    private final IabHelper.QueryInventoryFinishedListener queryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result,
                            Inventory inventory) {
            Log.d("PurchaseManager", "-------Query inventory finished.------");

            if (billingHelper == null) {
                return;
            }

            if (result.isFailure()) {
                logError("Failed to query inventory: " + result);
                return;
            }
            for (String sku : inventory.getAllOwnedSkus()) {
                Log.d("DEBUG", "sku name: " + sku);
            }

            List<Purchase> list = inventory.getAllPurchases();
            Log.d("PurchaseManager", "set restore request = " + list.size());

            // 過去に購入した商品を取得
            restorePurchases = new ArrayList();
            for (int i = 0; i < list.size(); i++) {
                final Purchase purchase = list.get(i);
                Log.d("PurchaseManager", "product id: " + purchase.getSku());
                if (purchase.getItemType() == "inapp") {
                    restorePurchases.add(purchase);
                    // Each matched purchase posts its own runnable, so native code gets one
                    // restoreCallback per SKU on its GL thread. The purchase is final so the
                    // runnable can read it later.
                    cocosActivity.runOnGLThread(new Runnable() {
                        public void run() {
                            restoreCallback(purchase.getSku());
                        }
                    });
                }
            }
        }

        private void logError(String s) {
            Log.e("PurchaseManager", s);
        }
    };

    /**
     * 商品の購入完了時に呼ばれる。
     */
    private final IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result,
                            Purchase purchase) {

            if (billingHelper == null) {
                return;
            }

            // On failure lastPurchase stays null, because purchase() cleared it before launching
            // the flow. Native code then gets purchaseCallback(false).
            if (result.isFailure()) {
                cocosActivity.runOnGLThread(new Runnable() {
                    public void run() {
                        purchaseCallback(false);
                    }
                });
                return;
            }

            // Kept so that a later consume with an empty id, or with this SKU, consumes this
            // purchase directly instead of searching restorePurchases.
            lastPurchase = purchase;

            Log.d("PurchaseManager", "purchase finish: " + purchase.getSku());

            cocosActivity.runOnGLThread(new Runnable() {
                public void run() {
                    purchaseCallback(true);
                }
            });
        }
    };

    /**
     * Returns true only when the helper exists and did not handle the result. If the billing flow
     * handled it, or billing was disposed, the caller gets false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("PurchaseManager", "requestCode : " + requestCode + " resultCode : " + resultCode);
        if (billingHelper == null) {
            return false;
        }

        return !billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * An IllegalArgumentException from the helper's dispose is logged to Crashlytics. The helper
     * is nulled in either case, so later listener callbacks return early.
     */
    public void dispose() {
        // 課金ヘルパーの破棄
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (IllegalArgumentException e) {
                Crashlytics.logException(e);
            }
            billingHelper = null;
        }
    }

    public void onResume() {
        Log.d("PurchaseManager", "onResume");

        if (activity == null) {
            return;
        }

        // Inventory is refreshed only when setup is done, no async call is running and no request
        // set inPurchase. Example: after requestPurchasing, the first resume skips the query and
        // clears the flag, so the next resume queries again.
        if (billingHelper != null && billingHelper.isSetupDone() && !inPurchase && !billingHelper.isAsyncInProgress()) {
            Log.d("PurchaseManager", "onResume call queryInventoryAsync");
            billingHelper.queryInventoryAsync(queryListener);
        } else if (inPurchase) {
            Log.d("PurchaseManager", "onResume mInPurchase was true");
            inPurchase = false;
        }
    }

    public void onPause() {
        Log.d("PurchaseManager", "onPause");
    }

    /**
     * 商品を継続します
     *
     * @param product_id
     */
    public void consume(String product_id) {
        // An empty id stands for the last purchase. Example: after buying SKU "a", consume("")
        // becomes consume("a") and takes the direct branch below.
        if ("".equals(product_id) && lastPurchase != null)
            product_id = lastPurchase.getSku();

        Log.d("PurchaseManager", "request consumeAsync, product=" + product_id);

        // 直前に購入した商品(継続されてないもの)あり
        if (lastPurchase != null && lastPurchase.getSku().equals(product_id)) {
            Log.d("PurchaseManager", "consumeAsync, product_id = " + product_id);
            // 直前に購入した商品を継続
            billingHelper.consumeAsync(lastPurchase, consumeListener);
        }
        // リストアプロセス
        else {
            Log.d("PurchaseManager", "restore process");

            // Consumes only the first restored purchase with a matching SKU. If no SKU matches,
            // nothing is consumed and no callback fires.
            for (int i = 0; i < restorePurchases.size(); i++) {
                Purchase item = restorePurchases.get(i);

                Log.d("PurchaseManager", "consumeAsync, product_id = " + product_id + ", item.getSku=" + item.getSku());
                if (item.getSku().equals(product_id)) {
                    Log.d("PurchaseManager", "equal!!");
                    billingHelper.consumeAsync(item, consumeListener);
                    return;
                }
            }
        }
    }

    /**
     * 継続完了のリスナー
     */
    private final IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // Only logs the outcome. No native callback reports whether consumption succeeded.
            Log.d("PurchaseManager", "Consumption finished. Purchase: " + purchase + ", result: " + result);
        }
    };

    /**
     * 商品の購入要求
     *
     * @param product_id
     */
    public void purchase(String product_id) {
        // Clears state from earlier purchases, so consume cannot pick up an old purchase or
        // restore list until the next inventory query refills restorePurchases.
        purchaseStarted = false;
        restorePurchases = new ArrayList<>();
        lastPurchase = null;

        if (billingReady) {
            billingHelper.flagEndAsync();
        }

        // 10000 is the request code for the purchase activity. Its result returns through
        // onActivityResult to handleActivityResult, which then calls purchaseListener.
        billingHelper.launchPurchaseFlow(activity, product_id, 10000, purchaseListener);
    }

    /**
     * 商品の購入要求 static ver
     *
     * @param product_id
     */
    public static void requestPurchasing(String product_id) {
        // Set before posting, so the onResume that follows the purchase screen skips the inventory
        // query.
        inPurchase = true;
        Log.d("PurchaseManager", "requestPurchasing:" + product_id);
        Message msg = new Message();
        // Code 1 selects purchase in NativeMsgHandler, and code 2 selects consume.
        msg.what = 1;
        msg.obj = product_id;
        msgHandler.sendMessage(msg);
    }

    /**
     * 商品の継続要求 static ver
     *
     * @param product_id
     */
    public static void requestConsuming(String product_id) {
        inPurchase = true;
        Message msg = new Message();
        msg.what = 2;
        msg.obj = product_id;
        msgHandler.sendMessage(msg);
    }

    /**
     * Created in the constructor and bound to that thread's Looper, so native calls are moved onto
     * that thread. Codes other than 1 and 2 are ignored.
     */
    static class NativeMsgHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    String product_id = (String) msg.obj;
                    getPurchaseManager().purchase(product_id);
                    break;
                }

                case 2:
                    String product_id = (String) msg.obj;
                    getPurchaseManager().consume(product_id);
                    break;
            }
        }
    }

    /**
     * 内購プロダクトID追加
     *
     * @param productId
     */
    public void addProduct(String productId) {
        // Duplicate ids are dropped, so getLocalePriceAll queries each id once.
        if (!productIds.contains(productId))
            productIds.add(productId);
    }

    public List<String> getProductIds() {
        return productIds;
    }

    /**
     * 内購プロダクトID追加 Static ver
     *
     * @param productId
     */
    public static void addProductId(String productId) {
        PurchaseManager.getPurchaseManager().addProduct(productId);
    }

    /**
     * プロダクトIDのローカル価格情報を一括取得
     */
    public static void getLocalePriceAll() {
        try {
            // Queries prices for every registered id and passes each result to getPriceCallback.
            // Any exception leads to purchaseFailedCallback, including a null instance or helper
            // before construction or after dispose.
            List<IabHelper.PriceData> priceData = PurchaseManager.instance.billingHelper.getPriceDataList(PurchaseManager.getPurchaseManager().getProductIds());
            for(IabHelper.PriceData p : priceData) {
                Log.d("PurchaseManager", "fetched getLocalePrice");
                getPriceCallback(p.getProductId(), p.getLocalePrice(), p.getPrice());
            }
        } catch (JSONException e) {
            Log.d("PurchaseManager", "JSONException at getLocalePrice:" + e.getMessage());
            purchaseFailedCallback();
            e.printStackTrace();
        } catch (RemoteException e) {
            Log.d("PurchaseManager", "RemoteException at getLocalePrice:" + e.getMessage());
            purchaseFailedCallback();
            e.printStackTrace();
        } catch (Exception e) {
            Log.d("PurchaseManager", "Exception at getLocalePrice:" + e.getMessage());
            purchaseFailedCallback();
            e.printStackTrace();
        }
    }

    /**
     * プロダクトIDのローカル価格情報を取得する
     *
     * @param productId
     */
    public static void getLocalePrice(String productId) {
        try {
            // Only the first price entry is reported, because of the break below. An empty list
            // produces no callback at all.
            List<IabHelper.PriceData> priceData = PurchaseManager.instance.billingHelper.getPriceData(productId);
            for(IabHelper.PriceData p : priceData) {
                Log.d("PurchaseManager", "fetched getLocalePrice");
                getPriceCallback(productId, p.getLocalePrice(), p.getPrice());
                break;
            }
        } catch (JSONException e) {
            Log.d("PurchaseManager", "JSONException at getLocalePrice:" + e.getMessage());
            purchaseFailedCallback();
            e.printStackTrace();
        } catch (RemoteException e) {
            Log.d("PurchaseManager", "RemoteException at getLocalePrice:" + e.getMessage());
            purchaseFailedCallback();
            e.printStackTrace();
        } catch (Exception e) {
            Log.d("PurchaseManager", "Exception at getLocalePrice:" + e.getMessage());
            purchaseFailedCallback();
            e.printStackTrace();
        }
    }

    public static void trackInAppBilling(String message) {

    }

    public static void trackInAppBillingTapjoy(String product, float price) {
        // Tapjoyカスタムトラッキング
        try {
            // The currency is fixed to JPY whatever the store currency is. Exceptions are
            // swallowed, so tracking never interrupts the caller.
            Tapjoy.trackPurchase(product, "JPY", price, null);
            Log.d("PurchaseManager", "trackInAppBillingTapjoy");
        } catch (Exception e) {
        }

    }

    // コールバック
    // native側で後処理が必要ですしてください
    public native void purchaseCallback(boolean result);

    public native void restoreCallback(String product);

    public static native void getPriceCallback(String product, String locale_price, float price);

    public static native void purchaseFailedCallback();
    public static native void purchaseCallbackFromAdmob(String product);
}
