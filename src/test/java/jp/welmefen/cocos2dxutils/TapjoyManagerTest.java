/*
 * Checks the Tapjoy manager's connection, offer wall and spending through native calls and
 * TapjoyManager log lines. The Tapjoy class's static currencyBalance is set before start as the
 * balance the wall reports. awaitLog polls until the tag has logged the exact message at least
 * once.
 */
package jp.welmefen.cocos2dxutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.tapjoy.Tapjoy;

import org.junit.Test;

public class TapjoyManagerTest extends GameTest {

    static void awaitLog(String message) {
        await(message, () -> logged("TapjoyManager", message) > 0);
    }

    @Test
    public void connectsLoadsShowsThePaidWallAndSpends() {
        Tapjoy.currencyBalance = 30; // offers completed in the wall
        start();
        awaitNative("didLoad()");
        assertTrue(TapjoyManager.canShow());
        TapjoyManager.showOfferwall();
        awaitNative("earnCurrency(30)");
        // The native calls must come in this order: connect, load, wall closed, then the earned
        // balance.
        assertEquals("[setDidConnected(true), didLoad(), wallClosed(), earnCurrency(30)]", nativeCalls("setDidConnected|didLoad|wallClosed|earnCurrency").toString());

        TapjoyManager.spendCurrency(20);
        awaitLog("spendCurrency returned trophy:10");
        TapjoyManager.spendCurrency(11);
        awaitLog("spendCurrency error: balance too low: 10");
        // Spending 20 of 30 leaves 10; 11 is then more than 10, so it is refused with the error
        // line and the balance stays 10.
        assertEquals(10, Tapjoy.currencyBalance);
    }

    @Test
    public void withoutANetworkItDoesNotConnect() {
        // A null active network makes the device look offline before the activity starts.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start();
        awaitNative("setDidConnected(false)");
        assertFalse(TapjoyManager.canShow());
    }
}
