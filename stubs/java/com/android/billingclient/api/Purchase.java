/*
 * Stand-in for Google Play Billing (not served): a purchase, its receipt JSON (originalJson) and
 * signature. The stand-in's purchases carry an empty signature: it holds no signing key.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    private final String skuType;

    private Purchase(JSONObject json, String signature, String skuType) {
        this.originalJson = json.toString();
        this.signature = signature;
        this.json = json;
        this.skuType = skuType;
    }

    static Purchase made(int order, String packageName, String sku, String skuType) {
        try {
            JSONObject receipt = new JSONObject()
                    .put("orderId", "GPA.0000-0000-0000-" + String.format("%05d", order))
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString().replace("-", ""));
            return new Purchase(receipt, "", skuType);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    String getSkuType() {
        return skuType;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
