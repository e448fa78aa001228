/*
 * Test-only switch of the Play Billing stand-in (stubs/java/com/android/billingclient/api): it
 * answers unpaid unless a test sets it paid here. Test sources only, so the app cannot reach it.
 */
package com.android.billingclient.api;

public final class TestBilling {
    private TestBilling() {
    }

    /** Purchase flows end paid (a new owned purchase) or, the default, cancelled by the user. */
    public static void setPaid(boolean paid) {
        BillingClient.paid = paid;
    }

    /** Forgets every owned purchase and returns to unpaid. */
    public static void reset() {
        BillingClient.paid = false;
        synchronized (BillingClient.owned) {
            BillingClient.owned.clear();
        }
    }
}
