/*
 * Stand-in for Google Play Billing (not served): told how consuming a purchase ended.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
