/*
 * Stand-in for Google Play's in-app billing service (version 3, served by the Play Store app; not
 * rebuilt here). It answers unpaid: billing is supported; price details (in yen) for the products
 * in its catalogue, which a run or test fills; a buy intent that opens no purchase screen: the
 * intent it starts carries what that screen gives back, "user cancelled" (RESPONSE_CODE 1), as
 * nobody paid; and no purchases. Only a test's own call to pay(sku) makes it report a purchase of
 * sku as paid (from the buy intent and among the purchases), with a signature made by no key, so
 * the app's signature check refuses it. A test may set response, the RESPONSE_CODE of every answer,
 * to an error. A run or test registers it as the binder that binding the action
 * com.android.vending.billing.InAppBillingService.BIND in package com.android.vending reaches.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub {
    /** Product id -> price in yen. */
    public final Map<String, Integer> catalogue = new LinkedHashMap<>();
    public int response;
    private static final String SIGNATURE = "c2lnbmVkIGJ5IG5vIGtleQ=="; // "signed by no key"
    private final Map<String, String> paid = new LinkedHashMap<>(); // purchase token (= product id) -> purchase data
    private final Context context;

    public InAppBillingService(Context context) {
        this.context = context;
    }

    /** A test's own call: the purchase of sku counts as paid from now on. */
    public void pay(String sku) {
        paid.put(sku, "{\"orderId\":\"GPA.0000-" + paid.size() + "\",\"packageName\":\"" + context.getPackageName()
                + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseState\":0,\"purchaseToken\":\"" + sku + "\"}");
    }

    private Bundle answer() {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", response);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return response;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        NumberFormat yen = NumberFormat.getCurrencyInstance(Locale.JAPAN);
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            Integer price = catalogue.get(sku);
            if (price != null) {
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"" + yen.format(price)
                        + "\",\"price_amount_micros\":" + price * 1000000L + ",\"price_currency_code\":\"JPY\"}");
            }
        }
        Bundle bundle = answer();
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", 1);
        if (paid.containsKey(sku)) {
            screen.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", paid.get(sku)).putExtra("INAPP_DATA_SIGNATURE", SIGNATURE);
        }
        Bundle bundle = answer();
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; i < paid.size(); i++) {
            signatures.add(SIGNATURE);
        }
        Bundle bundle = answer();
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(paid.keySet()));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(paid.values()));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return paid.remove(purchaseToken) == null ? 8 : response; // 8: item not owned
    }
}
