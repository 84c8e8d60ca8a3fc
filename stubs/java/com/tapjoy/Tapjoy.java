/*
 * Stand-in for Tapjoy's SDK entry point com.tapjoy.Tapjoy (an ad/offerwall service, not rebuilt
 * here), with only the members this project calls. connect succeeds when the device has a connected
 * network and fails otherwise; the user's virtual currency balance is kept here (offers completed in
 * the wall add to it; a test sets it), reported by getCurrencyBalance and lowered by spendCurrency;
 * trackPurchase keeps and logs what it is given. Results come back on the main looper, as the SDK's do.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

import ads.AdNetwork;

import java.util.Hashtable;

public final class Tapjoy {
    // the virtual currency, as the Tapjoy dashboard names it
    static final String CURRENCY = "trophy";
    static boolean connected;
    /** The user's virtual currency balance. */
    public static int currencyBalance;
    /** The last purchase tracked: product, currency, price, campaign. */
    public static String trackedPurchase;

    public static void connect(Context context, String sdkKey, Hashtable<String, Object> connectFlags,
            TJConnectListener listener) {
        boolean online = AdNetwork.connected();
        AdNetwork.post(() -> {
            connected = online;
            if (online) {
                listener.onConnectSuccess();
            } else {
                listener.onConnectFailure();
            }
        });
    }

    /** Push notifications are not stood in for. */
    public static void setGcmSender(String senderId) {
    }

    public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        AdNetwork.post(() -> {
            if (connected) {
                listener.onGetCurrencyBalanceResponse(CURRENCY, currencyBalance);
            } else {
                listener.onGetCurrencyBalanceResponseFailure("not connected");
            }
        });
    }

    public static void spendCurrency(int amount, TJSpendCurrencyListener listener) {
        AdNetwork.post(() -> {
            if (!connected) {
                listener.onSpendCurrencyResponseFailure("not connected");
            } else if (amount > currencyBalance) {
                listener.onSpendCurrencyResponseFailure("balance too low: " + currencyBalance);
            } else {
                currencyBalance -= amount;
                listener.onSpendCurrencyResponse(CURRENCY, currencyBalance);
            }
        });
    }

    public static void trackPurchase(String productId, String currencyCode, float price, String campaignId) {
        trackedPurchase = productId + ", " + currencyCode + ", " + price + ", " + campaignId;
        Log.d("Tapjoy", "trackPurchase(" + trackedPurchase + ")");
    }
}
