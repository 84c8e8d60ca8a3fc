/*
 * Exercises the in-app purchase manager against the billing service bound by the base class,
 * judged by its PurchaseManager log lines and the native callbacks named in CALLBACKS. game()
 * starts the activity and waits for the first inventory query to finish, which marks billing as
 * set up. buy() requests a purchase and returns the purchase screen its buy intent opened, so a
 * test can hand that screen back through the activity result. The service's pay, catalogue and
 * response fields decide what it reports.
 */
package jp.welmefen.cocos2dxutils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tapjoy.Tapjoy;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

public class PurchaseManagerTest extends GameTest {
    /**
     * Used as a pattern with lookingAt in nativeCalls, so it keeps calls that begin with any of
     * these names.
     */
    static final String CALLBACKS = "purchase|restore|getPrice";

    static long logged(String message) {
        return logged("PurchaseManager", message);
    }

    /** Starts the game and waits until billing is set up and the inventory has been queried once. */
    ActivityController<AppActivity> game() {
        start();
        // Waiting for exactly one finished query lets later tests expect a count of two after a
        // resume.
        await("first inventory", () -> logged("-------Query inventory finished.------") == 1);
        return game;
    }

    /** Buys sku and waits for the buy intent; returns the purchase screen it opened, which carries the screen's answer. */
    Intent buy(String sku) {
        // The previous request is kept so the wait can tell, by identity, when a new buy intent
        // has been sent.
        IntentSenderRequest last = shadowOf(activity).getLastIntentSenderRequest();
        PurchaseManager.requestPurchasing(sku);
        await("buy intent", () -> shadowOf(activity).getLastIntentSenderRequest() != last);
        // The purchase flow must use request code 10000; the tests send results back under it.
        assertEquals(10000, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void setUpRestoresNoUnpaidOrUnverifiedPurchaseAndSoConsumesNothing() {
        billing.pay("coin100"); // reported as paid, but not signed with the app's key
        game();
        // The unsigned purchase is not restored, so the restore request is 0 and the later consume
        // finds no match.
        assertEquals(1, logged("set restore request = 0"));
        PurchaseManager.requestConsuming("coin100");
        await("consume", () -> logged("restore process") == 1);
        assertEquals(0, logged("equal!!"));
        assertEquals("[]", nativeCalls(CALLBACKS).toString());
    }

    @Test
    public void aCancelledOrUnverifiedPurchaseFailsAndTheResumeAfterItSkipsOneQuery() {
        ActivityController<AppActivity> game = game();
        Intent screen = buy("coin100");
        // Pausing before the result and resuming after it, as when leaving the purchase screen;
        // with a purchase in progress the resume must skip its inventory query.
        game.pause();
        shadowOf(activity).callOnActivityResult(10000, Activity.RESULT_CANCELED, screen);
        game.resume();
        assertEquals(1, logged("onResume mInPurchase was true"));
        assertEquals(0, logged("onResume call queryInventoryAsync"));
        awaitNative("purchaseCallback(false)");

        billing.pay("coin100");
        shadowOf(activity).callOnActivityResult(10000, Activity.RESULT_OK, buy("coin100"));
        // Paid but unsigned: even with RESULT_OK the purchase is refused, which gives a second
        // purchaseCallback(false).
        await("refused", () -> nativeCalls(CALLBACKS).size() == 2);
        assertEquals("[purchaseCallback(false), purchaseCallback(false)]", nativeCalls(CALLBACKS).toString());
    }

    @Test
    public void resumeQueriesWhenIdleAndDestroyUnbindsOnce() {
        ActivityController<AppActivity> game = game();
        game.pause().resume();
        // With no purchase in progress, a resume queries again, so the finished line appears a
        // second time.
        await("second inventory", () -> logged("-------Query inventory finished.------") == 2);
        game.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        PurchaseManager.getPurchaseManager().dispose();
        // Destroy unbinds the billing connection; a later dispose must not unbind again, so the
        // count stays at 1.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void pricesOfTheAddedProductsOrAFailure() {
        billing.catalogue.put("coin100", 120);
        billing.catalogue.put("coin500", 480);
        game();
        PurchaseManager.addProductId("coin100");
        PurchaseManager.addProductId("coin500");
        PurchaseManager.addProductId("coin100");
        // coin100 is added twice and "retired" is not in the catalogue, yet the first
        // getLocalePriceAll reports one price per catalogued product and nothing for the unknown
        // id.
        PurchaseManager.addProductId("retired");
        PurchaseManager.getLocalePriceAll();
        PurchaseManager.getLocalePrice("coin500");
        billing.response = 6; // ERROR
        PurchaseManager.getLocalePriceAll();
        // With response 6 the last query reports one purchaseFailedCallback instead of prices;
        // each price comes as a yen string and a number with two decimals.
        assertEquals("[getPriceCallback(coin100, ￥120, 120.00), getPriceCallback(coin500, ￥480, 480.00), "
                + "getPriceCallback(coin500, ￥480, 480.00), purchaseFailedCallback()]", nativeCalls(CALLBACKS).toString());
    }

    @Test
    public void tracksAPurchaseWithTapjoy() {
        PurchaseManager.trackInAppBillingTapjoy("coin100", 120f);
        // No game is started here: Tapjoy records the sku, the currency JPY, the price and a null
        // fourth field.
        assertEquals("coin100, JPY, 120.0, null", Tapjoy.trackedPurchase);
    }
}
