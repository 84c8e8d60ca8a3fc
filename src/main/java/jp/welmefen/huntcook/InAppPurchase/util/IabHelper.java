/*
 * Drives Play in-app billing v3 through the bound IInAppBillingService. startSetup binds and
 * checks support, and only after it reports success can launchPurchaseFlow, queryInventoryAsync or
 * consumeAsync pass checkSetupDone and take the single asyncInProgress flag. The purchase flow
 * hands off to another activity and ends in handleActivityResult, which the owning activity has to
 * call with its results; queries and consumes run on a new thread and post their listener call to
 * the main looper. Purchase data reaches Purchase and Inventory only after verify accepts its
 * signature, and dispose unbinds and clears the state.
 */
package jp.welmefen.huntcook.InAppPurchase.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's helper for Google Play's in-app billing service (version 3). It binds the service, runs
 * one async operation at a time and hands results to the listeners on the main thread. Every purchase
 * must verify against the public key the helper was built with (SHA1withRSA); one that does not is
 * refused.
 */
public class IabHelper {
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int API_VERSION = 3;
    /**
     * The helper's own codes are negative so they cannot collide with a service response;
     * IabResult treats every code except 0 as a failure.
     */
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** A product's price as the service reports it: the text for the user's locale and the amount. */
    public static class PriceData {
        private final String productId;
        private final String localePrice;
        private final float price;

        /**
         * Throws JSONException if productId, price or price_amount_micros is missing. Micros are
         * divided by a million, so 1990000 becomes 1.99f, with float rounding on large amounts.
         */
        PriceData(JSONObject details) throws JSONException {
            productId = details.getString("productId");
            localePrice = details.getString("price");
            price = details.getLong("price_amount_micros") / 1000000f;
        }

        public String getProductId() {
            return productId;
        }

        public String getLocalePrice() {
            return localePrice;
        }

        public float getPrice() {
            return price;
        }
    }

    private final Context context;
    private final String signatureBase64;
    /**
     * Tied to the main looper, so query and consume listeners run on the main thread whichever
     * thread started the operation.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService service;
    private ServiceConnection connection;
    private boolean setupDone;
    /**
     * Read and written under the instance lock because worker threads clear it while the main
     * thread checks and sets it.
     */
    private boolean asyncInProgress;
    /**
     * Set only from a buy intent the service accepted; handleActivityResult matches incoming
     * results against it.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // Binding and unbinding both go through this application context, so dispose unbinds from
        // the same context startSetup bound with.
        this.context = context.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // Only response 0 for in-app items sets setupDone; a RemoteException is
                    // reported as -1001 and leaves setup undone.
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                setupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, setupDone ? "Setup successful." : "Billing v3 is not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            // When binding cannot start, the listener hears response 3 at once on the caller's
            // thread, and isSuccess reports it as a failure.
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public synchronized boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    private synchronized void flagStartAsync(String operation) {
        // One operation at a time: a second start while the flag is set throws
        // IllegalStateException rather than queuing.
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another is in progress.");
        }
        asyncInProgress = true;
    }

    /**
     * Public so callers can clear the flag themselves; the helper clears it before calling each
     * listener.
     */
    public synchronized void flagEndAsync() {
        asyncInProgress = false;
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /** Starts the service's buy intent for result; the result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buy.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // The request code and listener are stored only on an OK response, so a failed
                // start leaves no flow for handleActivityResult to match.
                this.requestCode = requestCode;
                purchaseListener = listener;
                IntentSender sender = ((PendingIntent) buy.getParcelable("BUY_INTENT")).getIntentSender();
                activity.startIntentSenderForResult(sender, requestCode, new Intent(), 0, 0, 0);
                // Returning here leaves asyncInProgress set; it is cleared when
                // handleActivityResult takes the matching result.
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Each failure path clears the flag first, then calls the listener on the caller's thread
        // with a null purchase.
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /** Returns true when the result belongs to the purchase flow, which it then finishes. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A stored listener marks a flow in progress; a result with another request code, or one
        // arriving with no flow pending, is left for other handlers.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the call, so a repeated result is ignored and the listener may start a
        // new purchase.
        purchaseListener = null;
        // A missing RESPONSE_CODE extra reads as 0 and counts as OK; null data gives -1002.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", 0);
        Purchase purchase = null;
        IabResult result;
        if (data == null) {
            result = new IabResult(response, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // A missing data or signature extra makes verify return false, so the result is
                // -1003 instead of an exception.
                if (verify(purchaseData, signature)) {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData);
                    result = new IabResult(response, "Success");
                } else {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // For example, a back-out with service response 1 gives code -1005 and the message
            // "User canceled (response: 1)".
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled (response: " + response + ")");
        } else {
            // Any resultCode other than RESULT_OK or RESULT_CANCELED ends here.
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Asks the service for the owned in-app purchases on a worker thread; verified ones form the inventory. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        final IInAppBillingService billing = service; // dispose() may clear the field meanwhile
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt("RESPONSE_CODE");
                    result = new IabResult(response, "Inventory refresh");
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The data and signature lists are paired by index. A purchase failing
                        // verify is logged and left out while the result stays OK, and a later
                        // entry with the same productId replaces the earlier one in the inventory.
                        for (int i = 0; i < data.size(); i++) {
                            if (verify(data.get(i), signatures.get(i))) {
                                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i)));
                            } else {
                                Log.w(TAG, "Purchase signature verification failed: not added to the inventory");
                            }
                        }
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // Cleared on the worker before the post, so the listener may start the next
                // operation, such as consuming an owned item.
                flagEndAsync();
                final IabResult finished = result;
                mainHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finished, inventory);
                    }
                });
            }
        }).start();
    }

    /** Consumes the purchase with the service on a worker thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        flagStartAsync("consume");
        final IInAppBillingService billing = service; // dispose() may clear the field meanwhile
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The service's response is passed on unchanged, and the listener gets the
                    // purchase back whether or not it was consumed.
                    int response = billing.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    result = new IabResult(response, "Consumed " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
                }
                flagEndAsync();
                final IabResult finished = result;
                mainHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finished);
                    }
                });
            }
        }).start();
    }

    /** The prices of the given products, on the caller's thread; a service error is thrown as a RemoteException. */
    public List<PriceData> getPriceDataList(List<String> skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // Copied because the Bundle takes only an ArrayList; the caller's list is left as it was.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        // A blocking binder call on the caller's thread; it does not take the async flag, so it
        // can run alongside a pending operation.
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt("RESPONSE_CODE");
        // Any non-zero response becomes a RemoteException whose message carries the code.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new RemoteException("getSkuDetails failed, response: " + response);
        }
        List<PriceData> prices = new ArrayList<>();
        // One PriceData for each entry the service returns, in the service's order.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            prices.add(new PriceData(new JSONObject(json)));
        }
        return prices;
    }

    public List<PriceData> getPriceData(String sku) throws RemoteException, JSONException {
        // Wraps the product in a one-element list; the caller still receives a list.
        return getPriceDataList(Collections.singletonList(sku));
    }

    /** Unbinds the service; throws IllegalArgumentException when it is not bound. */
    public void dispose() {
        // State is cleared before unbinding, so later operations fail checkSetupDone even if
        // unbindService throws.
        setupDone = false;
        purchaseListener = null;
        if (connection != null) {
            ServiceConnection bound = connection;
            // The field is nulled before unbinding, so a second dispose skips the unbind.
            connection = null;
            service = null;
            context.unbindService(bound);
        }
    }

    /** Whether the purchase data carries a valid SHA1withRSA signature made with the key of the app's public key. */
    private boolean verify(String purchaseData, String signature) {
        try {
            Signature check = Signature.getInstance("SHA1withRSA");
            // The public key is decoded from Base64 and parsed as an X.509 key on every call.
            check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT))));
            check.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
