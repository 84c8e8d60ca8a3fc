/* Stand-in for Tapjoy's com.tapjoy.TJConnectListener (an ad/offerwall service, not rebuilt here). */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
