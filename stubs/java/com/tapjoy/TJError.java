/* Stand-in for Tapjoy's com.tapjoy.TJError (an ad/offerwall service, not rebuilt here): why a request failed. */
package com.tapjoy;

public class TJError {
    public final String message;

    TJError(String message) {
        this.message = message;
    }
}
