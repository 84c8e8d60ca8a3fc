package jp.welmefen.huntcook.InAppPurchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase as the billing service reports it: its JSON purchase data and that data's signature. */
public class Purchase {
    private final String itemType;
    private final String sku;
    private final String token;

    Purchase(String itemType, String purchaseData) throws JSONException {
        this.itemType = itemType;
        JSONObject o = new JSONObject(purchaseData);
        sku = o.getString("productId");
        token = o.getString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    String getToken() {
        return token;
    }
}
