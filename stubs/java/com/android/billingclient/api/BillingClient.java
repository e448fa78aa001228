/*
 * Stand-in for Google Play Billing (not served): the client of the Play Store's billing service.
 * It answers unpaid: every purchase flow ends as cancelled by the user, so nothing is owned and
 * nothing is consumed. Only test code switches it to paid (TestBilling in stubs/server); then a
 * purchase flow ends with a new owned purchase, which consumeAsync uses up. Listeners are called
 * on the main thread, as the service's answers arrive there.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Set by test code only (TestBilling): whether purchase flows end paid. */
    static volatile boolean paid;
    /** The purchases owned and not yet consumed, by purchase token, for this process. */
    static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static int orders;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("context is null");
            }
            if (listener == null) {
                throw new IllegalArgumentException("a PurchasesUpdatedListener is required");
            }
            return new BillingClient(context.getApplicationContext() != null ? context.getApplicationContext() : context, listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
        ready = false;
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        if (params.getSku() == null || params.getSkuType() == null) {
            return BillingResponse.DEVELOPER_ERROR;
        }
        if (!paid) {
            main.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
            return BillingResponse.OK;
        }
        Purchase purchase;
        synchronized (owned) {
            purchase = Purchase.made(++orders, context.getPackageName(), params.getSku(), params.getSkuType());
            owned.put(purchase.getPurchaseToken(), purchase);
        }
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        main.post(() -> listener.onPurchasesUpdated(BillingResponse.OK, purchases));
        return BillingResponse.OK;
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        int code;
        if (!ready) {
            code = BillingResponse.SERVICE_DISCONNECTED;
        } else {
            synchronized (owned) {
                code = owned.remove(purchaseToken) != null ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
            }
        }
        int result = code;
        main.post(() -> consumeListener.onConsumeResponse(result, purchaseToken));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        List<Purchase> list = new ArrayList<>();
        synchronized (owned) {
            for (Purchase p : owned.values()) {
                if (p.getSkuType().equals(skuType)) {
                    list.add(p);
                }
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, list);
    }
}
