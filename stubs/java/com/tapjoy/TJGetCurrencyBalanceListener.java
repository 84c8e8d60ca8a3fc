/* Stand-in for Tapjoy's com.tapjoy.TJGetCurrencyBalanceListener (an ad/offerwall service, not rebuilt here). */
package com.tapjoy;

public interface TJGetCurrencyBalanceListener {
    void onGetCurrencyBalanceResponse(String currencyName, int balance);

    void onGetCurrencyBalanceResponseFailure(String error);
}
