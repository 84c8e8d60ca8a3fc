package jp.welmefen.huntcook.InAppPurchase.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The verified purchases that the billing service reported as owned, by product id. */
public class Inventory {
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<>(purchases.keySet());
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases.values());
    }
}
