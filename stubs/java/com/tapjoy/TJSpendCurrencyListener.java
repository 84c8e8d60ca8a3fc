/* Stand-in for Tapjoy's com.tapjoy.TJSpendCurrencyListener (an ad/offerwall service, not rebuilt here). */
package com.tapjoy;

public interface TJSpendCurrencyListener {
    void onSpendCurrencyResponse(String currencyName, int balance);

    void onSpendCurrencyResponseFailure(String error);
}
